/*
 * Collects preview, rate-control, settings and camera diagnostics into nested maps, ignoring its
 * arguments.
 */
package expo.modules.openrobotrecorder

import com.garvano.stereo.RecorderState

class DiagnosticsFunction : (Array<out Any?>) -> Any?{
  override operator fun invoke(it: Array<out Any?>): Any? {
    // Only format, phase and exposure come from this snapshot; every other value is read
    // separately from RecorderState fields.
    val snap = RecorderState.snapshot()
    // Phase is sent lowercase, and the exposure override array becomes a list or stays null.
    return mapOf(
      "preview" to RecorderState.previewDiag,
      "rc" to RecorderState.previewRcInfo,
      "settings" to mapOf(
        "preview_fps_cap" to RecorderState.previewFpsCap,
        "drop_p_frames" to RecorderState.previewDropPFrames,
        "rc_target_kbps" to RecorderState.previewRcTargetKbps,
        "exposure_range_us" to RecorderState.exposureRangeOverrideUs?.toList()
      ),
      "camera" to mapOf(
        "video_format" to snap.videoFormat,
        "phase" to snap.phase.name.lowercase(),
        "exposure_ns" to snap.exposureNs,
        "usb_serial" to RecorderState.cameraUsbSerial
      )
    )
  }
}
