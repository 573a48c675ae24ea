/*
 * Lists the files inside each recording subfolder of the given folder. Both levels are chosen by
 * their filters and sorted by FileNameComparator. Each file becomes a map with a folder/file
 * relative path, its absolute path and its size.
 */
package expo.modules.openrobotrecorder

import java.io.File

class ListRecordingsBody : Function1<Array<Any?>, Any?> {
	override fun invoke(args: Array<Any?>): Any? {
		val folderPath: String = args[0] as String
		val dir: File = java.io.File(folderPath)
		// Throws IllegalArgumentException when the path is missing or is not a directory.
		require(dir.isDirectory) { "Recording folder not found" }
		// listFiles returns null on an I/O error, which becomes an empty list here.
		val recordings: List<File> = (dir.listFiles(RecordingDirectoryFilter)?.sortedWith(FileNameComparator()) ?: emptyList())
		return recordings.flatMap { recording: File ->
			val files: List<File> = (recording.listFiles(RecordingFileFilter)?.sortedWith(FileNameComparator()) ?: emptyList())
			files.map { file: File ->
				mapOf("rel" to "${recording.name}/${file.name}", "path" to file.absolutePath, "size" to file.length().toDouble())
			}
		}
	}
}
