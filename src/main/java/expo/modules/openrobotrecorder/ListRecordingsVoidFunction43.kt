package expo.modules.openrobotrecorder

import expo.modules.kotlin.Promise
import java.io.File

/**
 * AsyncFunction body for the promise-taking form.
 */
object ListRecordingsVoidFunction43 : (Array<Any?>, Promise) -> Unit {
  override fun invoke(os: Array<Any?>, promise: Promise) {
    // The argument array is unused; the folder is read from the promise slot.
    val folder = (promise as Any) as String
    val root = File(folder)
    // A missing path or a plain file fails here with IllegalArgumentException.
    require(root.isDirectory) { "Recording folder not found" }

    // listFiles gives null on an I/O error, which becomes an empty list.
    root.listFiles(RecordingDirectoryFilter)?.sortedWith(FileNameComparator())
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
      ?: emptyList()
  }
}
