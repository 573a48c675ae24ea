/*
 * Lists the files passing RecordingFileFilter inside each subfolder passing
 * RecordingDirectoryFilter, with both levels sorted by FileNameComparator, as one flat list of
 * maps.
 */
package expo.modules.openrobotrecorder

import java.io.File

/**
 * AsyncFunction body returning the recording files of a folder.
 */
object ListRecordingsFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val folder = args[0] as String
    val root = File(folder)
    // Throws IllegalArgumentException if the path is absent or not a directory.
    require(root.isDirectory) { "Recording folder not found" }

    // A null listFiles result, such as from an I/O error, becomes an empty list instead of
    // failing.
    return root.listFiles(RecordingDirectoryFilter)
      ?.sortedWith(FileNameComparator())
      ?.flatMap { dir ->
        dir.listFiles(RecordingFileFilter)
          ?.sortedWith(FileNameComparator())
          ?.map { file ->
            mapOf(
              "rel" to "${dir.name}/${file.name}",
              "path" to file.absolutePath,
              "size" to file.length().toDouble()
            )
          }
          ?: emptyList()
      }
      ?: emptyList<Map<String, Any>>()
  }
}
