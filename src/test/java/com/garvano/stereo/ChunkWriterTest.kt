/*
 * Checks how ChunkWriter splits a session into chunk_NNNNNN folders and what each chunk's files
 * hold. Frames are built from the synthetic H.265 pieces (parameter sets, IDR, TRAIL and YCTC
 * sensor SEI) and come with a host time in ns, a PTS and an IRAP flag. IMU samples, raw IMU bytes
 * and frame metadata are written beside them. The close callback gathers each chunk's ChunkStats,
 * which the tests read after close to check per-chunk and whole-session counters. The writer must
 * be started before frames are written, and frames written after close are not stored.
 */
package com.garvano.stereo

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ChunkWriterTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Closed chunks are appended here. The list is synchronized, so appends from any thread take
     * its lock.
     */
    private val closed = Collections.synchronizedList(ArrayList<ChunkWriter.ChunkStats>())

    /**
     * Start wall time is 1000 ms. The index maps frame id 7 to 55, and that is the id the yctc()
     * packets carry, so those frames count as triggered.
     */
    private fun writer(session: File, calib: ByteArray?) =
        ChunkWriter(session, calib, 1_000, 0, FrameTriggerIndex(mapOf(7L to 55L))) { _, st -> closed += st }

    private fun lines(dir: File, name: String) = File(dir, name).readLines()

    @Test
    fun recordsChunksAndRotatesAtAnIrapOnceArmed() {
        val session = tmp.newFolder()
        val calib = CalibrationBlob.buildKalibrV2(KALIBR.toByteArray(), SERIAL)
        val cw = writer(session, calib)
        cw.start()
        val c0 = File(session, "chunk_000000")
        assertArrayEquals(calib, File(c0, "stereo_calibration.bin").readBytes())
        assertEquals(SERIAL, JSONObject(File(c0, "calibration.json").readText()).getString("camera_id"))

        val h = 1_000_000_000L
        val first = PARAM_SETS + sei(yctc()) + IDR
        // The PTS starts near the 32-bit wrap point, so a frame 600.5 s later wraps past 2^32.
        val r = cw.writeFrame(first, h, 0xF000_0000L, true, H265SensorSei.packets(first))
        // The two samples are combined from the SEI's gyro and accel records, with sensor stamps
        // 1000 and 1011.
        assertEquals(listOf(1000L, 1011L), r.imuSamples.map { it.sensorTs })
        cw.writeImuSample(ImuSample(h, 2000, 0f, 0f, 1f, 0f, 0f, 0f))
        cw.writeImuRaw(byteArrayOf(1, 2, 3, 4), 3)
        cw.writeFrameMeta(YctcBridge.FrameMeta(4, listOf(YctcBridge.FrameMetaSample(0, 0, 8, 1234))), h)
        // 10 min in: armed, but a non-IRAP stays in chunk 0; the next IRAP opens chunk 1
        cw.writeFrame(TRAIL, h + 600_000_000_000, 0, false)
        // 0xF0000000 plus 600500000 µs, minus 2^32, gives the raw wrapped PTS. Chunk 1's index
        // must show it unwrapped.
        val wrapped = (0xF000_0000L + 600_500_000) - (1L shl 32)
        cw.writeFrame(IDR, h + 600_500_000_000, wrapped, true)
        cw.close()

        // The index holds a header plus two rows: the first IDR and the trailing frame.
        assertEquals(3, lines(c0, "frames.idx").size)
        assertEquals(listOf(ImuSample.CSV_HEADER, "$h,1000,1.0,0.0,-1.0,500.0,-500.0,0.0",
            "$h,1011,1.0,0.0,-1.0,500.0,-500.0,0.030517578", "$h,2000,0.0,0.0,1.0,0.0,0.0,0.0"), lines(c0, "imu.imu"))
        // Only 3 of the 4 raw bytes are kept, which is the count passed to writeImuRaw.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(c0, "imu.raw").readBytes())
        // The SEI's two exposure rows of generation 9 come first, then the row given to
        // writeFrameMeta.
        assertEquals(listOf(ChunkWriter.FRAME_META_HEADER, "$h,9,0,1,7,999900", "$h,9,1,2,7,999950", "$h,4,0,0,8,1234"),
            lines(c0, "frame_meta.csv"))
        assertEquals(listOf(ChunkWriter.H265_FRAME_META_HEADER,
            "0,$h,9,0,0,left,1,7,999900,5000,77,exposure_start,true,999900,4",
            "0,$h,9,1,1,right,2,7,999950,5100,77,exposure_start,true,999950,4"), lines(c0, "h265_frame_meta.csv"))
        val imu = lines(c0, "h265_imu.csv")
        assertEquals(listOf(ChunkWriter.H265_IMU_HEADER, "0,$h,9,1000,1011,gyro,0,16384,-16384,0,25,1000,500.0,-500.0,0.0,deg/s"),
            imu.take(2))
        // Row 4 is the second accel record. Raw 8192 reads as 1.0 g, just as raw 16384 reads as
        // 500 deg/s in the gyro rows.
        assertEquals("0,$h,9,1000,1011,accel,1,8192,0,-8192,26,1011,1.0,0.0,-1.0,g", imu[4])

        // chunk 1 goes on with the frame numbers, the unwrapped PTS and the param sets of chunk 0
        val c1 = File(session, "chunk_000001")
        assertTrue(File(c1, "calibration.json").isFile)
        // Chunk 0's parameter sets are written ahead of the IDR, so chunk 1's video starts with
        // everything needed to decode it.
        assertArrayEquals(PARAM_SETS + IDR, File(c1, "video.h265").readBytes())
        // The frame number 2 continues after chunk 0's two frames. The byte length covers the
        // parameter sets plus the IDR.
        assertEquals("2,${h + 600_500_000_000},${0xF000_0000L + 600_500_000},0,${PARAM_SETS.size + IDR.size}," +
            "-1,-1,-1,-1,-1,-1,-1,-1", lines(c1, "frames.idx")[1])

        val (s0, s1) = closed
        // Chunk 0 holds 2 frames and 3 IMU samples: two from the SEI and one written directly. It
        // also holds one sensor packet, whose id 7 has a trigger. It is not final because it was
        // closed by rotation.
        assertEquals(listOf(0, 2L, 3L, 2L, 3L, 1L, 1L, 1L, false), listOf(s0.index, s0.frames, s0.imuSamples,
            s0.embeddedGyroRecords, s0.frameMetaRows, s0.embeddedSensorPackets, s0.embeddedHardwareTriggerPackets,
            s0.framesWithTrigger, s0.final))
        // Chunk 1 starts at frame base 2, and its session totals add up both chunks. It is final
        // because close() ended it.
        assertEquals(listOf(1, 2L, 1L, 3L, 3L, true), listOf(s1.index, s1.frameBase, s1.frames, s1.sessionFrames,
            s1.sessionImuSamples, s1.final))
        assertEquals(1_000L, s0.startWallMs)
    }

    @Test
    fun rotationAndStoreRules() {
        val session = tmp.newFolder()
        val cw = writer(session, null)
        cw.start()
        // before the first IRAP nothing is stored, not even the embedded packets
        val early = sei(yctc()) + TRAIL
        // Before the first IRAP the frame is dropped along with its SEI packets. This is why the
        // chunk stats later show 0 sensor packets and 1 frame dropped before a key frame.
        assertFalse(cw.writeFrame(early, 1, 0, false, H265SensorSei.packets(early), true).stored)
        // IRAPs before the chunk is armed do not rotate; a decode error counts only on a stored frame
        for (i in 1..3) assertTrue(cw.writeFrame(IDR, i * 1_000_000_000L, 0, false, embeddedDecodeError = true).stored)
        assertEquals(1, cw.chunkCount)
        cw.close()
        // Only the three stored frames count toward decode errors.
        assertEquals(3L, cw.embeddedDecodeErrors)
        // Once closed, the writer stores nothing further.
        assertFalse(cw.writeFrame(IDR, 5_000_000_000, 0, false).stored)
        val c0 = File(session, "chunk_000000")
        // With a null calibration, no blob file is written. The IMU file holds only its header
        // because no samples were stored.
        assertFalse(File(c0, "stereo_calibration.bin").exists())
        assertEquals(listOf(ChunkWriter.H265_IMU_HEADER), lines(c0, "h265_imu.csv"))
        val st = closed.single()
        assertEquals(listOf(3L, 1L, 3L, 0L, true), listOf(st.frames, st.framesDroppedPreKey, st.embeddedDecodeErrors,
            st.embeddedSensorPackets, st.openedOnKeyframe))
    }
}
