/*
 * Returns the reflected KType of Int each time it is invoked.
 */
package expo.modules.openrobotrecorder

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * ArgType of Int.
 */
object ArgTypeInt : () -> KType {
  override fun invoke() = typeOf<Int>()
}
