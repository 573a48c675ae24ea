/*
 * Supplies the reflected Kotlin type of Boolean each time it is invoked.
 */
package expo.modules.openrobotrecorder

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
