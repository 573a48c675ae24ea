package expo.modules.openrobotrecorder

import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Streams a byte range of an on-disk file to a URL with an HTTP PUT.
 * Headers arrive as a single JSON object string; skip/length select the
 * byte range of the file that is sent.
 */
object UploadRecordingFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val url = args[0] as String
    val headersJson = args[1] as String
    val filePath = args[2] as String
    // Numbers may arrive as Double, and toLong drops any fraction.
    val skip = (args[3] as Number).toLong()
    val length = (args[4] as Number).toLong()

    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
      requestMethod = "PUT"
      connectTimeout = 20_000
      readTimeout = 180_000
      doOutput = true
      // Ask for an uncompressed response.
      setRequestProperty("Accept-Encoding", "identity")
    }

    val headers = JSONObject(headersJson)
    headers.keys().forEach { key ->
      connection.setRequestProperty(key, headers.getString(key))
    }

    // Content-Length is fixed, so exactly length bytes must be written, no more and no fewer.
    connection.setFixedLengthStreamingMode(length)

    try {
      FileInputStream(File(filePath)).use { input ->
        var remaining = skip
        // skip may advance less than asked, so it loops. A zero return means the file ended first.
        while (remaining > 0) {
          val skipped = input.skip(remaining)
          check(skipped > 0) { "Recording file is shorter than expected" }
          remaining -= skipped
        }
        connection.outputStream.use { output ->
          val buffer = ByteArray(64 * 1024)
          var left = length
          while (left > 0) {
            // Each read is capped at the bytes still owed. For example, length 100000 reads 65536
            // and then 34464.
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
            check(read >= 0) { "Recording file is shorter than expected" }
            output.write(buffer, 0, read)
            left -= read
          }
        }
      }

      // Non-2xx responses carry their body on the error stream.
      val status = connection.responseCode
      // errorStream can be null, and then the body is an empty string.
      val stream = if (status in 200..299) connection.inputStream else connection.errorStream
      val responseBody = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""

      return mapOf("status" to status, "body" to responseBody,
                   "etag" to (connection.getHeaderField("ETag") ?: ""))
    } finally {
      // This runs on every path, including failed reads and writes.
      connection.disconnect()
    }
  }
}
