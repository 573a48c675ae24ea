/*
 * Reacts to each recorder snapshot by toggling keep-screen-on, voicing new alerts and emitting an
 * onRecorderState event.
 */
package expo.modules.openrobotrecorder

import com.garvano.stereo.RecorderState
import com.garvano.stereo.Voice

class RecorderStateCollector(private val module: OpenRobotRecorderModule) {
    suspend operator fun invoke(snap: RecorderState.Snapshot) {
      module.updateKeepScreenOn(snap.phase == RecorderState.Phase.RECORDING)
      snap.alert?.let {
        // Equal or older nonces are skipped, so a repeated snapshot is not spoken again.
        if (snap.alertNonce > module.lastSpokenNonce) {
          module.lastSpokenNonce = snap.alertNonce
          Voice.speak(it.spoken)
        }
      }
      module.sendEvent("onRecorderState", module.statePayload(snap))
    }
}
