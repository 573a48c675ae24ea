/*
 * Applies each recorder snapshot: screen kept on while recording, alert speech, then an
 * onRecorderState event.
 */
package expo.modules.openrobotrecorder

import com.garvano.stereo.RecorderState
import com.garvano.stereo.Voice

internal fun OpenRobotRecorderModule.handleRecorderState(s: RecorderState.Snapshot) {
  updateKeepScreenOn(s.phase == RecorderState.Phase.RECORDING)
  // Speaks only when the nonce exceeds the last spoken one, so repeated snapshots stay silent.
  s.alert?.let { if (s.alertNonce > lastSpokenNonce) { lastSpokenNonce = s.alertNonce; Voice.speak(it.spoken) } }
  sendEvent("onRecorderState", statePayload(s))
}
