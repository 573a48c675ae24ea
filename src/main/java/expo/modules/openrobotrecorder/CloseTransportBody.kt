/*
 * Closes the module's USB transport, clears its reference, ends the exclusive recording service
 * mode and returns true.
 */
package expo.modules.openrobotrecorder

import com.garvano.stereo.RecordingService
import com.garvano.stereo.UsbXuTransport

import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class CloseTransportBody(@JvmField public val builder: ModuleDefinitionBuilder, @JvmField public val module: OpenRobotRecorderModule) : Function1<Array<Any?>, Any?> {
	override fun invoke(it: Array<Any?>): Any? {
		// runCatching swallows any close failure, so the field is still cleared and endExclusive
		// still runs.
		runCatching { module.xu?.close() }
		module.xu = null
		RecordingService.endExclusive()
		return true
	}
}
