/*
 * Calls FocusMeter.release when invoked, ignoring its arguments.
 */
package expo.modules.openrobotrecorder

import com.garvano.stereo.FocusMeter

class ReleaseFocusFunction : (Array<out Any?>) -> Any?{
  override operator fun invoke(it: Array<out Any?>) {
    FocusMeter.release()
  }
}
