/*
 * Checks camera controls against a StereoCamera test device. Its connection and device are passed
 * to CameraControl and YctcXuControls, and its fields record what each call wrote, so each test
 * compares the call's reply with the device state.
 */
package com.garvano.stereo

import com.garvano.stereo.YctcXuControls.ExposureAttempt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.camera.StereoCamera

@RunWith(RobolectricTestRunner::class)
class XuControlsTest {
    private val cam = StereoCamera()
    private val c = cam.connection
    private val d = cam.device

    private fun values(reply: Any?) = (reply as Map<*, *>)["values"]

    @Test fun applySharpnessSetsTheProcessingUnit() {
        CameraControl.applySharpness(c, d, 180)
        assertEquals(180, cam.sharpness)
        // A sharpness of 999 is clamped to 255.
        CameraControl.applySharpness(c, d, 999)
        assertEquals(255, cam.sharpness)
    }

    @Test fun exposureIsSetAndReadBackAndOutOfRangeIsRefusedBeforeAnyTransfer() {
        // 4,000,000 ns is asked as 4000 µs, and both exposure readbacks come back as 4000 µs.
        assertEquals(ExposureAttempt(4_000_000, "verified", 8, 3, 20, 33_000, 1, 8, 4000, 4000),
            YctcXuControls.setExposureTimeNs(c, d, 4_000_000))
        assertEquals(listOf(4000, 4000), cam.controls.exposureUs)

        // A range of 500 to 8000 µs is reported as 8,000,000 ns, with primary readback 8000 and
        // secondary 500.
        assertEquals(ExposureAttempt(8_000_000, "verified", 8, setResult = 8, readbackUs = 8000, readbackSecondaryUs = 500),
            YctcXuControls.setExposureRangeUs(c, d, 500, 8000))
        assertEquals(listOf(8000, 500), cam.controls.exposureUs)

        val before = cam.controlTransfers.get()
        // 20,000,000 ns is refused as invalid_request before any control transfer. The transfer
        // count and the stored exposures stay unchanged.
        assertEquals(ExposureAttempt(null, "invalid_request"), YctcXuControls.setExposureTimeNs(c, d, 20_000_000))
        assertEquals(before, cam.controlTransfers.get())
        assertEquals(listOf(8000, 500), cam.controls.exposureUs)
    }

    @Test fun bitrateAndRcConfigAreSetAndQueried() {
        assertEquals(10240, YctcXuControls.setAverageBitrateKbps(c, d, 10240))
        assertEquals(10240, cam.controls.bitrateKbps)

        // rcQuery answers capability and config maps whose numbers are all Long.
        val q = YctcXuControls.rcQuery(c, d)
        assertEquals(mapOf("codec_mask" to 2L, "mode_mask" to 3L, "stream_count" to 1L, "min_bitrate_kbps" to 2048L,
            "max_bitrate_kbps" to 20480L, "default_bitrate_kbps" to 8192L), values(q["capability"]))
        assertEquals(mapOf("bit_rate" to 10240L, "max_bit_rate" to 15360L, "gop" to 30L, "src_frame_rate" to 30L,
            "dst_frame_rate" to 30L), values(q["config"]))

        // Setting 12288 kbps with a GOP of 60 frames reports status 0, and the config read
        // afterwards shows the new bit rate.
        val s = YctcXuControls.rcSetBitrateKbps(c, d, 12288, gopFrames = 60)
        assertEquals(mapOf("status" to 0L, "bit_rate" to 12288L, "gop" to 60L), values(s["apply"]))
        assertEquals(12288L, (values(s["config_after"]) as Map<*, *>)["bit_rate"])
        assertEquals(listOf(12288, 60), listOf(cam.controls.bitrateKbps, cam.controls.gop))
    }
}
