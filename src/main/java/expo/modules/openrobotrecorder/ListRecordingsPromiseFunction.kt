package expo.modules.openrobotrecorder

import expo.modules.kotlin.Promise
import java.io.File

/**
 * AsyncFunction body for the promise-taking form.
 */
object ListRecordingsPromiseFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // The folder is the first argument; the list is handed to the promise.
    val folder = args[0] as String
    val root = File(folder)
    // A missing path or a plain file fails here with IllegalArgumentException.
    require(root.isDirectory) { "Recording folder not found" }

    // listFiles gives null on an I/O error, which becomes an empty list.
    promise.resolve(root.listFiles(RecordingDirectoryFilter)?.sortedWith(FileNameComparator())
      ?.map { dir ->
        val files = dir.listFiles(RecordingFileFilter)
          ?.sortedWith(FileNameComparator())
          ?.map { file ->
            mapOf(
              "rel" to "${dir.name}/${file.name}",
              "path" to file.absolutePath,
              "size" to file.length().toDouble()
            )
          }
          ?: emptyList()
        files
      }
      ?.flatten()
      ?: emptyList<Map<String, Any>>())
  }
}
