/*
 * Tests the HEVC preview path under Robolectric. Each test lists fake decoders in the shadow codec
 * list, feeds timed access units into a preview, and reads the diagnostics map that appears once a
 * second of shadow clock has passed. The first three tests drive the whole preview through run and
 * check which decoder was configured and how many frames were skipped, paced out or fed. The last
 * two test the decoder ordering and the frame pacer on their own. Results pass through the shared
 * RecorderState and the configured list, and resetState restores those settings around every test.
 */
package com.garvano.stereo

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class HevcPreviewTest {
    private val irap = byteArrayOf(0, 0, 0, 1, 0x26, 1, 0x11, 0x22) // IDR_W_RADL
    private val pFrame = byteArrayOf(0, 0, 1, 0x02, 1, 0x33)         // TRAIL_R

    /**
     * Decoder names in the order their configure was reached. The shadow callback appends before
     * it may throw, so a refused decoder is recorded too, and the fallback test can see both
     * attempts.
     */
    private val configured = mutableListOf<String>()

    /** Lists an HEVC decoder whose shadow passes input through, or refuses configure unless [works]. */
    private fun decoder(name: String, hw: Boolean, works: Boolean = true) {
        // The capabilities claim 3840x2160, Main profile at level 5.1 and flexible YUV, so the
        // 1280x720 preview lies within the advertised size. The hardware and software-only flags
        // are always set as opposites from hw.
        val caps = CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 2160))
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain
                level = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51 }))
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        // The codec is registered in two places. The codec list is what a search over codec infos
        // sees, and the addDecoder entry is what creating the codec by that name uses.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
            .setIsHardwareAccelerated(hw).setIsSoftwareOnly(!hw).setIsVendor(hw).setCapabilities(caps).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1024, 1024,
            object : ShadowMediaCodec.CodecConfig.Codec {
                // Copies each input buffer unchanged to the output, so every queued access unit
                // produces output of the same bytes.
                override fun process(inp: ByteBuffer, out: ByteBuffer) { out.put(inp) }
                override fun onConfigured(f: MediaFormat, s: Surface?, c: MediaCrypto?, flags: Int) {
                    configured += name
                    // When works is false, check throws IllegalStateException after the name has
                    // been recorded, so configure fails for that decoder.
                    check(works) { "refused" }
                }
            }))
    }

    /** Feeds (access unit, host ms) pairs, then one P-frame a second later, and returns previewDiag. */
    private fun run(preview: HevcPreview, frames: List<Pair<ByteArray, Long>>): Map<String, Any?> {
        preview.start()
        // Host times are given in ms and passed in ns, so 120 becomes 120_000_000.
        frames.forEach { (au, ms) -> preview.feed(au, ms * 1_000_000) }
        assertTrue(RecorderState.previewDiag.isEmpty()) // not before the 1 s window has passed
        // Only the shadow clock moves a second; the host times fed to the preview do not jump.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // The closing P-frame is stamped 300 ms on the host timeline and is counted and paced like
        // any other frame. After this feed, previewDiag is expected to be filled.
        preview.feed(pFrame, 300_000_000)
        return RecorderState.previewDiag
    }

    /**
     * A Surface backed by a SurfaceTexture gives configure a non-null output surface for a
     * 1280x720 preview.
     */
    private fun newPreview() = HevcPreview(Surface(SurfaceTexture(0)), 1280, 720)

    /**
     * Lets nested diagnostic sections be read as diag / "decode". The cast is unchecked, so it
     * fails if the entry is not a map.
     */
    @Suppress("UNCHECKED_CAST")
    private operator fun Map<String, Any?>.div(key: String) = this[key] as Map<String, Any?>

    /**
     * Runs both before and after each test because RecorderState is global. A leftover fps cap or
     * drop flag would change the pacing seen by another test.
     */
    @Before @After
    fun resetState() {
        RecorderState.previewDiag = emptyMap()
        RecorderState.previewFpsCap = RecorderState.DEFAULT_PREVIEW_FPS
        RecorderState.previewDropPFrames = true
    }

    @Test
    fun previewPicksHardwareSkipsToIrapPacesPFramesAndPublishesDiag() {
        decoder("c2.android.hevc.decoder", hw = false)
        // The software decoder is listed first, so a pass shows that the selector reorders the
        // candidates instead of taking list order.
        decoder("c2.vendor.hevc.decoder", hw = true)
        RecorderState.previewFpsCap = 10 // 100 ms between P-frames
        val preview = newPreview()
        val diag = run(preview, listOf(pFrame to 0L, irap to 10L, pFrame to 50L, pFrame to 120L,
            irap to 130L, pFrame to 200L))
        preview.stop()
        // Only the hardware decoder, listed second, was tried. (diag's decoder name comes from
        // getCodecInfo, which Robolectric answers with the first listed codec.)
        assertEquals(listOf("c2.vendor.hevc.decoder"), configured)
        val decode = diag / "decode"
        // P@0 waits for the IRAP; P@50 and P@200 come too soon; IRAP@130 passes anyway; P@300 is due.
        assertEquals(1L, decode["resync_skipped_total"])
        // The spacing is 100 ms from the last accepted frame. P@50 is 40 ms after IRAP@10 and
        // P@200 is 70 ms after IRAP@130; these are the two drops. P@120 (110 ms after 10) and
        // P@300 (170 ms after 130) pass.
        assertEquals(2L, decode["pacer_dropped_total"])
        assertEquals(4L, decode["fed_total"])
        // Seven counts every access unit handed to feed: the six listed plus the closing P-frame,
        // whatever happened to each.
        assertEquals(7L, (diag / "stream")["access_units_total"])
        assertEquals(10, (diag / "render")["pacer_cap_fps"])
        assertTrue(decode.toString(), (decode["rendered_total"] as Long) > 0)
    }

    @Test
    fun failedDecoderFallsBackAndWithoutDroppingEveryFrameIsFed() {
        decoder("c2.android.hevc.decoder", hw = false)
        decoder("c2.vendor.broken.decoder", hw = true, works = false)
        // With dropping off, the P-frames at 10 and 20 ms are not paced out. IRAP@0, both P-frames
        // and the closing P-frame make 4 fed and 0 dropped.
        RecorderState.previewDropPFrames = false
        val diag = run(newPreview(), listOf(irap to 0L, pFrame to 10L, pFrame to 20L))
        // The broken hardware decoder is tried first and throws in configure; only then is the
        // software decoder configured.
        assertEquals(listOf("c2.vendor.broken.decoder", "c2.android.hevc.decoder"), configured)
        assertEquals("c2.android.hevc.decoder", (diag / "decoder")["name"])
        val failures = (diag / "decoder")["fallback_failures"] as List<*>
        // Only the prefix is checked: the failing decoder's name followed by a colon.
        assertTrue(failures.toString(), failures.single().toString().startsWith("c2.vendor.broken.decoder:"))
        assertEquals(4L, (diag / "decode")["fed_total"])
        assertEquals(0L, (diag / "decode")["pacer_dropped_total"])
    }

    @Test
    fun withoutAnyDecoderThePreviewStaysOff() {
        decoder("c2.vendor.broken.decoder", hw = true, works = false)
        // No decoder configures, so nothing is ever published. The diagnostics stay the empty map
        // that resetState set, both inside run and after it.
        assertEquals(emptyMap<String, Any?>(), run(newPreview(), listOf(irap to 0L)))
    }

    @Test
    fun selectorPutsSizedHardwareFirstAndSoftwareOnlyLast() {
        // Builds a candidate from its name, size support, hardware flag and software-only flag,
        // where null means unknown; the last argument is left null.
        fun c(name: String, size: Boolean?, hw: Boolean?, sw: Boolean?) =
            PreviewDecoderCandidate(name, size, hw, sw, null)
        val sw = c("sw", true, false, true)
        val unknown = c("unknown", null, null, null)
        val hwSmall = c("hwSmall", false, true, false)
        val hw = c("hw", true, true, false)
        val hw2 = c("hw2", true, true, false)
        // Expected order: sized hardware first, then the candidate with every flag unknown, then
        // hardware lacking the size, then software-only last. hw staying ahead of hw2 shows that
        // equal candidates keep their input order.
        assertEquals(listOf(hw, hw2, unknown, hwSmall, sw),
            PreviewDecoderSelector.ordered(listOf(sw, hw, unknown, hwSmall, hw2)))
    }

    @Test
    fun pacerPassesKeyFramesAndSpacesOthersByTheLiveInterval() {
        var interval = 100L
        // The interval is read through the lambda on each call, so a later change to interval
        // takes effect at once.
        val pacer = PreviewFramePacer { interval }
        assertTrue(pacer.shouldAccept(0, false))   // the first frame always passes
        // 99 ms after the first frame is under the 100 ms interval.
        assertEquals(false, pacer.shouldAccept(99, false))
        assertTrue(pacer.shouldAccept(50, true))   // key frame inside the interval
        assertEquals(false, pacer.shouldAccept(149, false)) // measured from the key frame
        // 150 is exactly 100 ms after the key frame at 50, so a gap equal to the interval passes.
        assertTrue(pacer.shouldAccept(150, false))
        interval = 10L
        // 160 is only 10 ms after 150 and passes because the interval is now 10.
        assertTrue(pacer.shouldAccept(160, false))
    }
}
