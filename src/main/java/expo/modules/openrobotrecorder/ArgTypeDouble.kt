/*
 * Returns the reflected KType of Double each time it is invoked.
 */
package expo.modules.openrobotrecorder

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * ArgType of Double.
 */
object ArgTypeDouble : () -> KType {
  override fun invoke() = typeOf<Double>()
}
