/*
 * Raises exactly one operator alert, chosen from the storage and battery flags of the current
 * snapshot.
 */
package expo.modules.openrobotrecorder

import com.garvano.stereo.OperatorAlert
import com.garvano.stereo.OperatorAlerts
import com.garvano.stereo.RecorderState

class RaiseOperatorAlertFunction : (Array<out Any?>) -> Any?{
  override operator fun invoke(it: Array<out Any?>) {
    // Storage takes precedence over battery; otherwise ask for the camera.
    val snap = RecorderState.snapshot()
    val code = when {
      snap.storageBlock -> OperatorAlert.STORAGE_LOW
      snap.batteryBlock -> OperatorAlert.BATTERY_LOW
      else -> OperatorAlert.CONNECT_CAMERA
    }
    // Arguments are ignored; only the chosen code is passed on.
    OperatorAlerts.raise(code)
  }
}
