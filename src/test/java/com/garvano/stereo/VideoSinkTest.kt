package com.garvano.stereo

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoSinkTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun rows(dir: File) = File(dir, "frames.idx").readLines()

    @Test
    fun writesFromTheFirstIrapWithUnwrappedPtsAndFrameMetadata() {
        val dir = tmp.newFolder()
        val sink = VideoSink(dir, 100, PARAM_SETS, triggers = FrameTriggerIndex(mapOf(7L to 4242L)))
        val h = 1_000_000_000L
        sink.writeFrame(sei(yctc(fid = 6)) + TRAIL, h - 1, 1, true)            // before the IRAP: dropped
        val key = sei(yctc()) + IDR
        sink.writeFrame(key, h, 0xFFFF_FF00L, true)
        val second = sei(yctc(fid = 8, fidR = 9)) + TRAIL
        sink.writeFrame(second, h + 512_000, 0x100, true)                     // 32-bit wrap, on time
        sink.writeFrame(TRAIL, h + 768_000, 0x200L + 61_000_000, true)         // 61 s off the anchor
        sink.writeFrame(TRAIL, h + 1_024_000, 0x300, true)
        sink.close()

        assertEquals(1L, sink.framesDroppedPreKey)
        assertEquals(1L, sink.ptsRejected)
        assertEquals(1L, sink.stereoFrameIdMismatches)
        val a = PARAM_SETS.size + key.size
        assertArrayEquals(PARAM_SETS + key + second + TRAIL + TRAIL, File(dir, "video.h265").readBytes())
        assertEquals(listOf(VideoSink.IDX_HEADER,
            "100,$h,${0xFFFF_FF00L},0,$a,7,4242,7,7,1000100,1000200,5000,5100",
            "101,${h + 512_000},${0x1_0000_0100L},$a,${second.size},8,-1,8,9,1000100,1000200,5000,5100",
            "102,${h + 768_000},-1,${a + second.size},${TRAIL.size},-1,-1,-1,-1,-1,-1,-1,-1",
            "103,${h + 1_024_000},${0x1_0000_0300L},${a + second.size + TRAIL.size},${TRAIL.size},-1,-1,-1,-1,-1,-1,-1,-1"),
            rows(dir))
        assertEquals(0x1_0000_0000L, sink.ptsUnwrapState.second)
    }

    @Test
    fun paramSetsAnchorAndIrapRules() {
        val dir = tmp.newFolder()
        // seeded state: anchor 100 s at host 0, last raw PTS 100 s
        val sink = VideoSink(dir, 0, PARAM_SETS, 100_000_000, 0, 100_000_000L to 0L)
        val sps = nal(32, byteArrayOf(5)) + sei(yctc()) + nal(34, byteArrayOf(9))
        // a BLA opens the sink; an AU carrying its own param sets gets none prepended
        sink.writeFrame(sps + nal(16), 1_000_000_000, 101_000_000, true)
        // a 59 s step back is no wrap and stays inside the anchor window; 60 s either way is out
        sink.writeFrame(TRAIL, 2_000_000_000, 102_000_000L - 59_999_999, true)
        sink.writeFrame(TRAIL, 3_000_000_000, 103_000_000L + 60_000_000, true)
        sink.writeFrame(TRAIL, 4_000_000_000, 104_000_000L - 60_000_000, true)
        sink.close()
        assertArrayEquals(sps + nal(16) + TRAIL + TRAIL + TRAIL, File(dir, "video.h265").readBytes())
        assertEquals(listOf("101000000", "42000001", "-1", "-1"), rows(dir).drop(1).map { it.split(",")[2] })
        assertEquals(2L, sink.ptsRejected)
        // the cache spans the first to the last param set
        assertArrayEquals(sps, VideoSink.extractParamSets(sps + nal(16)))
        assertNull(VideoSink.extractParamSets(IDR))
    }
}
