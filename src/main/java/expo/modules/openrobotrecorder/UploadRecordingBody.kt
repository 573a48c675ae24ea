/*
 * Uploads one byte range of a local file with an HTTP PUT and returns the status, response body
 * and ETag. Extra headers arrive as a JSON object string, and offset and length arrive as numbers.
 * The stream is skipped to offset, then exactly length bytes are sent in 64 KiB chunks. The
 * finally block disconnects the connection on every path.
 */
package expo.modules.openrobotrecorder

import kotlin.text.Charsets

class UploadRecordingBody : Function1<Array<Any?>, Any?> {
	override fun invoke(args: Array<Any?>): Any? {
		val urlStr: String = args[0] as String
		val headersJson: String = args[1] as String
		val filePath: String = args[2] as String
		// Reading through Double accepts any Number subclass, e.g. 1048576.0 becomes 1048576L.
		val offset: Long = (args[3] as Number).toDouble().toLong()
		val length: Long = (args[4] as Number).toDouble().toLong()
		val conn: java.net.HttpURLConnection = java.net.URL(urlStr).openConnection() as java.net.HttpURLConnection
		conn.requestMethod = "PUT"
		// Timeouts are in milliseconds: 20 s to connect, 180 s per read.
		conn.connectTimeout = 20_000
		conn.readTimeout = 180_000
		conn.doOutput = true
		// Disables transparent gzip of the response.
		conn.setRequestProperty("Accept-Encoding", "identity")
		val headers: org.json.JSONObject = org.json.JSONObject(headersJson)
		val keys: Iterator<String> = headers.keys()
		while (keys.hasNext()) {
			val key: String = keys.next()
			conn.setRequestProperty(key, headers.getString(key))
		}
		// Fixed-length mode sends Content-Length and streams without buffering the whole body.
		// Writing a different byte count makes the request fail.
		conn.setFixedLengthStreamingMode(length)
		try {
			java.io.File(filePath).inputStream().use { stream ->
				var toSkip: Long = offset
				// skip may skip fewer bytes than asked, hence the loop. A result of 0 or less
				// means the file ended before offset.
				while (toSkip > 0) {
					val skipped: Long = stream.skip(toSkip)
					if (skipped <= 0) throw IllegalStateException("Recording file is shorter than expected")
					toSkip -= skipped
				}
				conn.outputStream.use { out ->
					val buf: ByteArray = ByteArray(64 * 1024)
					var remaining: Long = length
					while (remaining > 0) {
						// Reads at most what remains, e.g. with 100000 left it reads 65536, then
						// 34464.
						val read: Int = stream.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
						if (read < 0) throw IllegalStateException("Recording file is shorter than expected")
						out.write(buf, 0, read)
						remaining -= read.toLong()
					}
				}
			}
			val status: Int = conn.responseCode
			// Non-2xx responses are read from errorStream, which may be null; that gives an empty
			// body.
			val body: String = (if (status in (200..299)) conn.inputStream else conn.errorStream)?.use { it.readBytes().toString(
				Charsets.UTF_8
			) } ?: ""
			// A missing ETag header becomes an empty string.
			val etag: String = conn.getHeaderField("ETag") ?: ""
			return mapOf("status" to status, "body" to body, "etag" to etag)
		}
		finally {
			conn.disconnect();
		}
	}
}
