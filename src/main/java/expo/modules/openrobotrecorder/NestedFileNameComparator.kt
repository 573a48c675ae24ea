/*
 * Orders files by name with plain lexicographic, case-sensitive string comparison.
 */
package expo.modules.openrobotrecorder

import java.io.File
import java.util.Comparator

class NestedFileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
      compareValues(a.name, b.name)
  }
