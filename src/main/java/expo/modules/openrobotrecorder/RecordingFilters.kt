package expo.modules.openrobotrecorder

import java.io.File
import java.io.FileFilter

/** A session's chunk folders, as WorkerTransport picks them. */
object RecordingDirectoryFilter : FileFilter {
  override fun accept(f: File): Boolean = f.isDirectory && f.name.startsWith("chunk_")
}

/** A chunk's recording files: non-empty, and not hidden markers starting with a dot. */
object RecordingFileFilter : FileFilter {
  override fun accept(f: File): Boolean = f.isFile && f.length() > 0 && !f.name.startsWith(".")
}
