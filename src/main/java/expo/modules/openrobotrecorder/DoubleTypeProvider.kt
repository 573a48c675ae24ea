/*
 * Supplies the reflected KType for Double through reified typeOf.
 */
package expo.modules.openrobotrecorder

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DoubleTypeProvider : Function0<KType> {
	override fun invoke(): KType = typeOf<Double>()
}
