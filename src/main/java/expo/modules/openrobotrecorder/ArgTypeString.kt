/*
 * Returns the reflected KType of String each time it is invoked.
 */
package expo.modules.openrobotrecorder

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * ArgType of String.
 */
object ArgTypeString : () -> KType {
  override fun invoke() = typeOf<String>()
}
