package com.garvano.stereo

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Synthetic H.265 Annex-B building blocks, shared by VideoSinkTest and ChunkWriterTest.

/** A NAL unit: 4-byte start code, 2-byte header, body with emulation-prevention bytes inserted. */
fun nal(type: Int, rbsp: ByteArray = byteArrayOf(0x2a, 0x11)): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0, 0, 0, 1, (type shl 1).toByte(), 1))
    var zeros = 0
    for (b in rbsp) {
        if (zeros >= 2 && (b.toInt() and 0xff) <= 3) { out.write(3); zeros = 0 }
        out.write(b.toInt()); zeros = if (b.toInt() == 0) zeros + 1 else 0
    }
    return out.toByteArray()
}

val PARAM_SETS = nal(32) + nal(33) + nal(34)
val IDR = nal(19, ByteArray(40) { (it + 7).toByte() })
val TRAIL = nal(1, ByteArray(30) { (it + 9).toByte() })

/** An SEI NAL (39 prefix, 40 suffix) of user_data_unregistered messages: 16-byte UUID, then [body]. */
fun sei(vararg bodies: ByteArray, type: Int = 39): ByteArray {
    val b = ByteArrayOutputStream()
    for (body in bodies) {
        b.write(5)
        var n = 16 + body.size
        while (n >= 255) { b.write(255); n -= 255 }
        b.write(n); b.write(ByteArray(16) { (0xA0 + it).toByte() }); b.write(body)
    }
    b.write(0x80)
    return nal(type, b.toByteArray())
}

/**
 * A YCTC sensor SEI packet as H265SensorSei reads it: header (72 bytes v2, 88 v3), then an IMU
 * block (generation 9, [n] gyro then [n] accel 18-byte records), then [mag] magnetometer bytes.
 * Accel record 1 is stamped 1 µs off its gyro twin.
 */
fun yctc(version: Int = 2, fid: Long = 7, fidR: Long = fid, trig: Boolean = true, n: Int = 2, mag: Int = 0): ByteArray {
    val head = if (version == 3) 88 else 72
    val imu = 8 + 2 * n * 18
    val t: Byte = if (trig) 4 else 0
    val b = ByteBuffer.allocate(head + imu + mag).order(ByteOrder.LITTLE_ENDIAN)
    b.put("YCTC".toByteArray()).putShort(version.toShort()).putShort((head + imu + mag).toShort())
        .putLong(1_000_100).putLong(1_000_200).putInt(5000).putInt(5100).putInt(fid.toInt()).putInt(fidR.toInt())
        .putLong(999_900).putLong(999_950).putInt(77).putInt(0)
        .put(t).put(t).put(1).put(2).putShort(imu.toShort()).putShort(mag.toShort())
    b.position(head)
    b.putInt(9).putShort(n.toShort()).putShort(n.toShort())
    for (i in 0 until n) b.putShort(16384).putShort(-16384).putShort(i.toShort()).putInt(25).putLong(1000L + 10 * i)
    for (i in 0 until n) b.putShort(8192).putShort(0).putShort(-8192).putInt(26).putLong(1000L + 11 * i)
    for (i in 0 until mag) b.put((0x40 + i).toByte())
    return b.array()
}

@RunWith(RobolectricTestRunner::class)
class H265Test {
    @Test
    fun packetsDecodesAV2AndAV3SeiOfOneAccessUnit() {
        val au = sei(yctc()) + IDR + sei(yctc(3, fid = 8, n = 3, mag = 40), type = 40)
        // the packets carry 00 00 0x runs, so the NALs hold emulation-prevention bytes
        assertTrue(au.toList().windowed(3).contains(listOf<Byte>(0, 0, 3)))
        val (p2, p3) = H265SensorSei.packets(au)
        assertEquals(YctcBridge.FrameMeta(9, listOf(YctcBridge.FrameMetaSample(0, 1, 7, 999_900),
            YctcBridge.FrameMetaSample(1, 2, 7, 999_950))), p2.frameMeta)
        assertEquals(5000L to 5100L, p2.exposureUs)
        assertEquals(77L, p2.cameraSequence)
        assertTrue(p2.hasStereoExposureStartTrigger)
        assertEquals(listOf<Any>(1000L, 1011L, 1), listOf(p2.imu.windowBeginPtsUs, p2.imu.windowEndPtsUs, p2.imu.pairedTimestampMismatches))
        assertEquals(ImuSample(5, 1000, 1f, 0f, -1f, 500f, -500f, 0f), p2.imu.combinedSamples(5)[0])
        assertEquals(FrameUserData.Meta(2, 7, 7, 1_000_100, 1_000_200, 5000, 5100), p2.pictureMeta())
        assertEquals(3, p3.imu.accelerometer.size)
        assertEquals(8L, p3.pictureMeta().frameId)
        assertArrayEquals(ByteArray(40) { (0x40 + it).toByte() }, p3.magnetometerPayload)
        // a suffix SEI after 4 KiB of slice data is read as well
        val big = sei(yctc()) + nal(19, ByteArray(5000) { 7 }) + sei(yctc(3, fid = 8), type = 40)
        assertEquals(listOf(7L, 8L), H265SensorSei.packets(big).map { it.pictureMeta().frameId })
    }

    @Test
    fun packetsSkipsOrRefusesMalformedSei() {
        // no trigger flag: pipeline timestamps, no stereo trigger; differing frame ids: no trigger either
        val plain = H265SensorSei.packets(sei(yctc(trig = false)))[0]
        assertEquals(listOf(1_000_100L, 1_000_200L), plain.frameMeta.samples.map { it.framePtsUs })
        assertFalse(plain.hasStereoExposureStartTrigger)
        assertFalse(H265SensorSei.packets(sei(yctc(fidR = 8)))[0].hasStereoExposureStartTrigger)
        // skipped: unknown version, declared length past the SEI payload, magic outside an SEI NAL
        assertTrue(H265SensorSei.packets(sei(yctc().also { it[4] = 4 })).isEmpty())
        assertTrue(H265SensorSei.packets(sei(yctc().also { it[6]++ })).isEmpty())
        assertTrue(H265SensorSei.packets(nal(1, yctc())).isEmpty())
        // refused: sections not filling the declared length, IMU counts not matching its size,
        // SEI payload running past the NAL
        val refused = listOf(sei(yctc().also { it[6] = 100 }), sei(yctc().also { it[76] = 1 }),
            nal(39, byteArrayOf(5, 50, 1, 2, 3, 0x80.toByte())))
        for (au in refused) {
            assertThrows(H265SensorSei.DecodeException::class.java) { H265SensorSei.packets(au) }
            assertNull(FrameUserData.parse(au))
        }
    }

    @Test
    fun extractCsdAndHasIdr() {
        val vps = nal(32); val sps = nal(33).copyOfRange(1, 8); val pps = nal(34, byteArrayOf(7, 0, 0, 0, 9))
        // out of order, one 3-byte start code, an SEI in between: VPS, SPS, PPS with their own start codes
        assertArrayEquals(vps + sps + pps, HevcNal.extractCsd(pps + sei(yctc()) + vps + sps + IDR))
        assertNull(HevcNal.extractCsd(vps + sps + IDR))
        assertTrue(HevcNal.hasIdr(PARAM_SETS + IDR))
        assertTrue(HevcNal.hasIdr(nal(21) + TRAIL))
        assertFalse(HevcNal.hasIdr(nal(16) + TRAIL))
        assertFalse(HevcNal.hasIdr(PARAM_SETS + TRAIL))
    }
}
