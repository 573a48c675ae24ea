package com.garvano.stereo

/**
 * Sensor bridge protocol spoken over the CDC-ACM channel.
 *
 * Frame: `AA 55 | type u8 | seq u8 | flags u8 | len u16 LE | payload | crc16 LE`, the CRC
 * (CRC-16/CCITT-FALSE) taken over type..payload.
 */
object YctcBridge {
    private const val SYNC0 = 0xAA
    private const val SYNC1 = 0x55
    /** sync (2) + type + seq + flags + len (2) */
    private const val HEADER_SIZE = 7
    private const val CRC_SIZE = 2

    private const val TYPE_START = 1
    private const val TYPE_STOP = 2
    private const val TYPE_BYPASS_RD = 6
    private const val TYPE_BYPASS_WR = 7
    private const val TYPE_FW_VERSION = 8
    private const val TYPE_PWM_EXPOSURE = 11
    private const val TYPE_GAIN = 12

    private const val IMU_RECORD_SIZE = 20
    private const val FRAME_META_SAMPLE_SIZE = 14

    /** Raw accel 8192 = 1 g; raw gyro 32768 = 1000 dps (as H265SensorSei.ImuBlock). */
    private const val ACCEL_SCALE = 0.00012207031f
    private const val GYRO_SCALE = 0.030517578f

    class Message(val type: Int, val seq: Int, val flags: Int, val payload: ByteArray)

    data class FrameMetaSample(
        val sensorIdx: Int,
        val viPipe: Int,
        val frameId: Long,
        val framePtsUs: Long,
    )

    data class FrameMeta(val generation: Long, val samples: List<FrameMetaSample>)

    data class FwVersion(val code: Long, val buildType: String)

    /** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF, no reflection, no final xor). */
    fun crc16(data: ByteArray, off: Int = 0, len: Int = data.size - off): Int {
        var crc = 0xFFFF
        for (i in off until off + len) {
            crc = crc xor ((data[i].toInt() and 0xff) shl 8)
            repeat(8) {
                crc = if ((crc and 0x8000) != 0) ((crc shl 1) xor 0x1021) else (crc shl 1)
                crc = crc and 0xFFFF
            }
        }
        return crc
    }

    fun startFrame(mask: Int, seq: Int): ByteArray = frame(TYPE_START, seq, byteArrayOf(mask.toByte()))

    fun stopFrame(seq: Int): ByteArray = frame(TYPE_STOP, seq, ByteArray(0))

    fun gainFrame(sysGain: Int, seq: Int): ByteArray = frame(TYPE_GAIN, seq, u32Bytes(sysGain))

    fun pwmExposureFrame(exposureNs: Int, seq: Int): ByteArray =
        frame(TYPE_PWM_EXPOSURE, seq, u32Bytes(exposureNs))

    /** Payload `[bus, dev, reg, len, data…]`. */
    fun bypassWriteFrame(bus: Int, dev: Int, reg: Int, data: ByteArray, seq: Int): ByteArray =
        frame(TYPE_BYPASS_WR, seq, byteArrayOf(bus.toByte(), dev.toByte(), reg.toByte(), data.size.toByte()) + data)

    /** Payload `[bus, dev, reg, len]`; the reply carries the data after these four bytes. */
    fun bypassReadFrame(bus: Int, dev: Int, reg: Int, len: Int, seq: Int): ByteArray =
        frame(TYPE_BYPASS_RD, seq, byteArrayOf(bus.toByte(), dev.toByte(), reg.toByte(), len.toByte()))

    fun fwVersionFrame(seq: Int): ByteArray = frame(TYPE_FW_VERSION, seq, ByteArray(0))

    /** 20-byte records: sensor_ts u64 µs, accel xyz i16, gyro xyz i16. A trailing partial record is ignored. */
    fun decodeImu(payload: ByteArray, hostNanos: Long): List<ImuSample> =
        (0 until payload.size / IMU_RECORD_SIZE).map { index ->
            val at = index * IMU_RECORD_SIZE
            ImuSample(
                hostNanos, u64(payload, at),
                i16(payload, at + 8) * ACCEL_SCALE, i16(payload, at + 10) * ACCEL_SCALE,
                i16(payload, at + 12) * ACCEL_SCALE,
                i16(payload, at + 14) * GYRO_SCALE, i16(payload, at + 16) * GYRO_SCALE,
                i16(payload, at + 18) * GYRO_SCALE,
            )
        }

    /** generation u32, then 14-byte samples (sensor_idx u8, vi_pipe u8, frame_id u32, frame_pts_us u64). */
    fun decodeFrameMeta(payload: ByteArray): FrameMeta? {
        if (payload.size < 4 || (payload.size - 4) % FRAME_META_SAMPLE_SIZE != 0) return null
        val samples = (0 until (payload.size - 4) / FRAME_META_SAMPLE_SIZE).map { index ->
            val at = 4 + index * FRAME_META_SAMPLE_SIZE
            FrameMetaSample(
                payload[at].toInt() and 0xff,
                payload[at + 1].toInt() and 0xff,
                u32(payload, at + 2),
                u64(payload, at + 6),
            )
        }
        return FrameMeta(u32(payload, 0), samples)
    }

    /** code u32, then the build type as text (trailing NULs dropped). */
    fun decodeFwVersion(payload: ByteArray): FwVersion? {
        if (payload.size < 4) return null
        val text = String(payload, 4, payload.size - 4, Charsets.UTF_8).trimEnd('\u0000')
        return FwVersion(u32(payload, 0), text)
    }

    /**
     * Splits a byte stream into frames. Partial frames are kept across [feed] calls; bytes that
     * do not start a frame are skipped. A frame whose CRC fails is counted and dropped.
     */
    class Parser {
        private var buf = ByteArray(4096)
        private var count = 0

        /** Complete frames seen, including those whose CRC failed. */
        var framesTotal = 0L
            private set
        var crcErrors = 0L
            private set

        fun feed(data: ByteArray, n: Int): List<Message> {
            append(data, n)
            val out = ArrayList<Message>()
            var i = 0
            while (true) {
                // resync: advance to the next AA 55
                while (i < count && !((buf[i].toInt() and 0xff) == SYNC0 &&
                        (i + 1 >= count || (buf[i + 1].toInt() and 0xff) == SYNC1))) i++
                if (count - i < HEADER_SIZE) break
                val len = u16(buf, i + 5)
                val total = HEADER_SIZE + len + CRC_SIZE
                if (count - i < total) break
                framesTotal++
                val crc = u16(buf, i + HEADER_SIZE + len)
                if (crc16(buf, i + 2, HEADER_SIZE - 2 + len) != crc) {
                    crcErrors++
                } else {
                    out += Message(
                        buf[i + 2].toInt() and 0xff,
                        buf[i + 3].toInt() and 0xff,
                        buf[i + 4].toInt() and 0xff,
                        buf.copyOfRange(i + HEADER_SIZE, i + HEADER_SIZE + len),
                    )
                }
                i += total
            }
            // keep the unconsumed tail (a partial frame, or a lone trailing AA)
            System.arraycopy(buf, i, buf, 0, count - i)
            count -= i
            return out
        }

        private fun append(data: ByteArray, n: Int) {
            if (count + n > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, count + n))
            System.arraycopy(data, 0, buf, count, n)
            count += n
        }
    }

    private fun frame(type: Int, seq: Int, payload: ByteArray): ByteArray {
        val out = ByteArray(HEADER_SIZE + payload.size + CRC_SIZE)
        out[0] = SYNC0.toByte()
        out[1] = SYNC1.toByte()
        out[2] = type.toByte()
        out[3] = seq.toByte()
        out[4] = 0
        out[5] = payload.size.toByte()
        out[6] = (payload.size ushr 8).toByte()
        System.arraycopy(payload, 0, out, HEADER_SIZE, payload.size)
        val crc = crc16(out, 2, HEADER_SIZE - 2 + payload.size)
        out[HEADER_SIZE + payload.size] = crc.toByte()
        out[HEADER_SIZE + payload.size + 1] = (crc ushr 8).toByte()
        return out
    }

    private fun u32Bytes(v: Int) =
        byteArrayOf(v.toByte(), (v ushr 8).toByte(), (v ushr 16).toByte(), (v ushr 24).toByte())

    private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)

    private fun i16(b: ByteArray, o: Int) = u16(b, o).toShort().toInt()

    private fun u32(b: ByteArray, o: Int) = (0 until 4).fold(0L) { v, k -> v or ((b[o + k].toLong() and 0xff) shl (k * 8)) }

    private fun u64(b: ByteArray, o: Int) = (0 until 8).fold(0L) { v, k -> v or ((b[o + k].toLong() and 0xff) shl (k * 8)) }
}
