/*
 * Orders files by bare name in case-sensitive string order, ignoring parent directories.
 */
package expo.modules.openrobotrecorder

import java.io.File

class FileNameComparatorNested<T> : Comparator<File> {
  override fun compare(file1: File, file2: File) = compareValues(file1.name, file2.name)
}
