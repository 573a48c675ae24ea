/*
 * Clears the operator alerts when called; its arguments are ignored.
 */
package expo.modules.openrobotrecorder

import com.garvano.stereo.OperatorAlerts

class ClearOperatorAlertsFunction : (Array<out Any?>) -> Any?{
  override operator fun invoke(it: Array<out Any?>) {
    OperatorAlerts.clear()
  }
}
