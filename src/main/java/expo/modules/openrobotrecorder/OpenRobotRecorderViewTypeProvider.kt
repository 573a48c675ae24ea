/*
 * Supplies the reflected Kotlin type of OpenRobotRecorderView whenever it is invoked.
 */
package expo.modules.openrobotrecorder

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object OpenRobotRecorderViewTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<OpenRobotRecorderView>()
}
