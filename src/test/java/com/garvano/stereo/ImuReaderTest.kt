/*
 * Tests the IMU reader against a simulated stereo camera board, and the bridge frame parser
 * against hand-built byte streams. The first test runs the reader live until enough samples,
 * metadata and the firmware version arrive. It then compares what the board received and delivered
 * with what the reader reported.
 */
package com.garvano.stereo

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.camera.SensorBoard
import standin.camera.StereoCamera
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ImuReaderTest {
    private fun row(s: ImuSample) = listOf<Any>(s.sensorTs, s.ax, s.ay, s.az, s.gx, s.gy, s.gz)
    /**
     * Maps a board record to the same row shape as a decoded sample, scaling the first three raw
     * values by 1/8192 and the rest by 125/4096, so samples can be compared value by value.
     */
    private fun row(r: SensorBoard.ImuRecord) =
        listOf<Any>(r.tsUs) + r.raw.take(3).map { it / 8192f } + r.raw.drop(3).map { it * 125 / 4096f }

    @Test fun imuReaderDrivesTheBridgeAndCountsCorruptFrames() {
        val cam = StereoCamera()
        val board = cam.board
        // The board corrupts every fourth frame it sends, so the CRC error count is exercised.
        board.corruptEvery = 4
        val samples = CopyOnWriteArrayList<ImuSample>()
        val metas = CopyOnWriteArrayList<YctcBridge.FrameMeta>()
        val imu = ImuReader(cam.connection, cam.device, 5_000_000, { _, _ -> }, { samples += it }, { m, _ -> metas += m })
        assertTrue(imu.start())
        pollUntil { samples.size >= 40 && metas.size >= 2 && imu.fw != null }
        assertTrue(imu.setGain(2048))
        imu.stop()

        assertEquals(listOf(11, 7, 7, 6, 6, 8, 1, 12, 2), board.received.map { it.type })
        assertEquals(5, board.received[6].payload.single().toInt())
        assertEquals(5_000_000L, board.exposureNs)
        assertEquals(2048, board.gain)
        assertEquals(listOf(0x2F, 0x4F), listOf(board.register(1, 0, 0x4F), board.register(1, 0, 0x50)))
        assertEquals(YctcBridge.FwVersion(SensorBoard.FW_CODE, "release"), imu.fw)

        val sent = board.delivered()
        val good = sent.filter { !it.corrupt }
        assertTrue(sent.any { it.corrupt && it.type == 4 })
        // Each corrupted frame the board sent counts as one CRC error, and framesTotal counts
        // every frame, good or bad.
        assertEquals(sent.count { it.corrupt }.toLong(), imu.crcErrors)
        assertEquals(sent.size.toLong(), imu.framesTotal)
        // Only samples from frames that passed CRC reach the callback, in the board's order.
        assertEquals(good.flatMap { it.imu }.map(::row), samples.map(::row))
        assertEquals(good.mapNotNull { it.meta }, metas.toList())
    }

    @Test fun parserKeepsSplitFramesResyncsPastGarbageAndChecksCrc16() {
        // The CRC of the nine-digit check string must equal this fixed value.
        assertEquals(0x29B1, YctcBridge.crc16("123456789".toByteArray()))
        // The stop frame's last byte is incremented, so its CRC no longer matches.
        val bad = YctcBridge.stopFrame(5).also { it[it.size - 1] = (it.last() + 1).toByte() }
        // The stream holds garbage bytes including a lone 0xAA and 0x55, a good gain frame, the
        // corrupted stop frame, more garbage, then a good firmware-version frame.
        val stream = byteArrayOf(1, 0xAA.toByte(), 2, 0x55) + YctcBridge.gainFrame(2048, 3) + bad +
            byteArrayOf(0xAA.toByte(), 9) + YctcBridge.fwVersionFrame(4)
        val parser = YctcBridge.Parser()
        // The first 9 bytes hold no complete frame, so nothing is returned. The parser must keep
        // the partial frame for the next feed.
        assertEquals(0, parser.feed(stream.copyOf(9), 9).size)
        val rest = stream.copyOfRange(9, stream.size)
        val got = parser.feed(rest, rest.size)

        // Only the two frames with a good CRC come out; the stop frame between them is dropped.
        assertEquals(listOf(12 to 3, 8 to 4), got.map { it.type to it.seq })
        assertArrayEquals(byteArrayOf(0, 8, 0, 0), got[0].payload)
        // Three frames were found, including the corrupted one, which is also the single CRC
        // error.
        assertEquals(3L, parser.framesTotal)
        assertEquals(1L, parser.crcErrors)
    }
}
