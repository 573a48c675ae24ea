/*
 * Orders files by their name strings, compared lexicographically and case-sensitively.
 */
package expo.modules.openrobotrecorder

import java.io.File
import java.util.Comparator

class FileNameComparator : Comparator<File> {
  override fun compare(o1: File, o2: File): Int =
    compareValues(o1.name, o2.name)
}
