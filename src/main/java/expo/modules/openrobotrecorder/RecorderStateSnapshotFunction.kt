/*
 * Builds a nested map for JS pollers from the shared RecorderState: a settings group of preview
 * overrides, a camera group mixing snapshot fields with direct RecorderState reads, and raw
 * preview and rate-control diagnostics.
 */
package expo.modules.openrobotrecorder

import com.garvano.stereo.RecorderState

/**
 * Lightweight snapshot for JS pollers: recorder state + settings inspector + preview
 * diagnostics.
 */
class RecorderStateSnapshotFunction : (Array<Any?>) -> Map<String, Any?> {
  override fun invoke(args: Array<Any?>): Map<String, Any?> {
    val s = RecorderState.snapshot()
    // Turned into a list by toList so the map holds a list rather than an array; a null override
    // stays null.
    val erOverride = RecorderState.exposureRangeOverrideUs
    val settings = mapOf(
      "preview_fps_cap" to RecorderState.previewFpsCap,
      "drop_p_frames" to RecorderState.previewDropPFrames,
      "rc_target_kbps" to RecorderState.previewRcTargetKbps,
      "exposure_range_us" to erOverride?.toList(),
    )
    // The phase enum name is lowercased, so RECORDING is sent as recording.
    val camera = mapOf(
      "video_format" to s.videoFormat,
      "phase" to s.phase.name.lowercase(),
      "exposure_ns" to s.exposureNs,
      "usb_serial" to RecorderState.cameraUsbSerial,
    )
    return mapOf(
      "preview" to RecorderState.previewDiag,
      "rc" to RecorderState.previewRcInfo,
      "settings" to settings,
      "camera" to camera,
    )
  }
}
