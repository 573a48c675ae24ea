/*
 * Pulls sensor packets out of an H.265 Annex B access unit. The access unit is split at start
 * codes, only prefix and suffix SEI NAL units are kept, emulation prevention bytes are removed,
 * and the SEI messages are split apart. Each message is searched for the magic, and the block
 * found there is decoded into a Packet. A Packet holds per-sensor frame metadata, an IMU block and
 * the raw magnetometer bytes. All multi-byte fields are read little-endian by the small reader
 * helpers at the end.
 */
package com.garvano.stereo

/** Decoder for YCTC sensor SEI messages carried in H.265 SEI NAL units. */
object H265SensorSei {
    const val PROTOCOL = "yctc_h265_sei_v2"
    const val TRANSPORT = "h265_prefix_sei"

    /**
     * decodeYctcSei and seiPayloads throw this error, and it is not caught inside packets(). A
     * handler that catches IllegalArgumentException also catches it.
     */
    class DecodeException(message: String) : IllegalArgumentException(message)

    private const val FORMAT_VERSION = 2
    private const val FORMAT_VERSION_V3 = 3
    /** V2 header size */
    private const val HEADER_SIZE = 72
    /** V3 header size */
    private const val HEADER_SIZE_V3 = 88
    /**
     * Each record is 18 bytes: x, y and z as i16 (6 bytes), temperature as i32 (4 bytes) and pts
     * as u64 (8 bytes).
     */
    private const val SENSOR_RECORD_SIZE = 18
    /**
     * H.265 NAL unit types, taken from bits 1 to 6 of the first NAL header byte.
     */
    private const val PREFIX_SEI_NAL_TYPE = 39
    private const val SUFFIX_SEI_NAL_TYPE = 40
    private val MAGIC = byteArrayOf('Y'.code.toByte(), 'C'.code.toByte(), 'T'.code.toByte(), 'C'.code.toByte())

    /**
     * One raw gyroscope or accelerometer reading, still in sensor counts, with its own
     * presentation timestamp.
     */
    data class SensorRecord(
        val x: Int,
        val y: Int,
        val z: Int,
        val temperature: Int,
        val ptsUs: Long
    )

    /**
     * The generation may come from the packet header or, when that field is 0, from the IMU
     * sub-header. The window bounds are the smallest and largest sample pts, or 0 when there are
     * no samples.
     */
    data class ImuBlock(
        val generation: Long,
        val windowBeginPtsUs: Long,
        val windowEndPtsUs: Long,
        val gyroscope: List<SensorRecord>,
        val accelerometer: List<SensorRecord>
    ) {
        fun combinedSamples(hostNanos: Long): List<ImuSample> {
            // Samples are paired by index, so any extra readings in the longer list are dropped.
            val count = minOf(gyroscope.size, accelerometer.size)
            return (0 until count).map { index ->
                val gyro = gyroscope[index]
                val accel = accelerometer[index]
                // Every pair shares hostNanos and takes the accelerometer pts. Raw counts are
                // scaled by fixed factors; for example, an accelerometer x of 100 gives about
                // 0.0122.
                ImuSample(
                    hostNanos, accel.ptsUs,
                    accel.x * 0.00012207031f, accel.y * 0.00012207031f, accel.z * 0.00012207031f,
                    gyro.x * 0.030517578f, gyro.y * 0.030517578f, gyro.z * 0.030517578f
                )
            }
        }

        // Counts the index-paired gyro/accel records whose pts differ, over the same truncated
        // range that combinedSamples uses.
        val pairedTimestampMismatches: Int
            get() {
                val count = minOf(gyroscope.size, accelerometer.size)
                return (0 until count).count { gyroscope[it].ptsUs != accelerometer[it].ptsUs }
            }
    }

    /**
     * bridgeFlags holds header bytes 64 to 67. Bytes 2 and 3 become the frame ids in frameMeta.
     */
    data class Packet(
        val frameMeta: YctcBridge.FrameMeta,
        val imu: ImuBlock,
        val exposureUs: Pair<Long, Long>,
        val cameraSequence: Long,
        val pipelineTimestampsUs: Pair<Long, Long>,
        val bridgeTimestampsUs: Pair<Long, Long>,
        /** Bit 2 of the first two bytes: bridge exposure-start timestamp valid for that sensor. */
        val bridgeFlags: ByteArray,
        val magnetometerPayload: ByteArray
    ) {
        /**
         * True only when both sensors flag a valid bridge start and both frameMeta samples carry
         * the same frame id.
         */
        val hasStereoExposureStartTrigger: Boolean
            get() = bridgeFlags.size >= 2
                && (bridgeFlags[0].toInt() and 0x04) != 0
                && (bridgeFlags[1].toInt() and 0x04) != 0
                && frameMeta.samples.size >= 2
                && frameMeta.samples[0].frameId == frameMeta.samples[1].frameId

        /**
         * Returns false for any index other than 0 or 1.
         */
        fun exposureStartValid(sensorIdx: Int): Boolean =
            sensorIdx in 0..1 && (bridgeFlags[sensorIdx].toInt() and 0x04) != 0

        /**
         * Returns -1 for any index other than 0 or 1.
         */
        fun bridgeTimestampUs(sensorIdx: Int): Long = when (sensorIdx) {
            0 -> bridgeTimestampsUs.first
            1 -> bridgeTimestampsUs.second
            else -> -1L
        }

        /**
         * A missing sample gives -1 as its frame id.
         */
        fun pictureMeta(): FrameUserData.Meta = FrameUserData.Meta(
            2,
            frameMeta.samples.getOrNull(0)?.frameId ?: -1L,
            frameMeta.samples.getOrNull(1)?.frameId ?: -1L,
            pipelineTimestampsUs.first,
            pipelineTimestampsUs.second,
            exposureUs.first,
            exposureUs.second
        )
    }

    /** Decodes every YCTC SEI found in the SEI NAL units of the access unit. */
    fun packets(accessUnit: ByteArray): List<Packet> {
        // Each SEI message yields at most one packet, because only the first magic in a message is
        // looked at.
        val result = mutableListOf<Packet>()
        // The whole access unit is split into NAL units, so suffix SEI after the slice data is read too.
        for ((start, end) in annexBNalPayloads(accessUnit)) {
            if (end - start < 2) continue
            // The NAL type sits in the first header byte. For example, 0x4E shifted right by 1 is
            // 39 (prefix SEI), and 0x50 gives 40. The second header byte is skipped by starting at
            // start + 2.
            val type = (accessUnit[start].toInt() shr 1) and 0x3f
            if (type != PREFIX_SEI_NAL_TYPE && type != SUFFIX_SEI_NAL_TYPE) continue
            // seiPayloads returns every payload type, so the magic search below is what selects
            // sensor blocks.
            for (payload in seiPayloads(unescape(accessUnit, start + 2, end))) {
                val index = indexOfMagic(payload, 0, payload.size)
                // At least 8 bytes are needed after the magic to read the version at +4 and the
                // size at +6.
                if (index < 0 || index + 8 > payload.size) continue
                val version = u16(payload, index + 4)
                if (!isSupportedVersion(version)) continue
                val packetSize = u16(payload, index + 6)
                val packetEnd = index + packetSize
                // Messages that are malformed are skipped quietly here. Only blocks that pass
                // these checks reach decodeYctcSei, and that function can still throw.
                if (packetSize < 8 || packetEnd > payload.size) continue
                result += decodeYctcSei(payload.copyOfRange(index, packetEnd))
            }
        }
        return result
    }

    /**
     * Expects the block to start at the magic and end exactly at its declared length. Offsets 8 to
     * 71 are the same for version 2 and version 3, and the IMU data starts after the header size
     * for that version.
     */
    internal fun decodeYctcSei(payload: ByteArray): Packet {
        if (payload.size < 8) throw DecodeException("YCTC SEI is too short: ${payload.size}")
        if (!payload.copyOfRange(0, 4).contentEquals(MAGIC)) throw DecodeException("YCTC SEI magic is invalid")
        val version = u16(payload, 4)
        if (!isSupportedVersion(version)) throw DecodeException("unsupported YCTC SEI version $version")
        val headerSize = headerSize(version)
        if (payload.size < headerSize) throw DecodeException("YCTC V$version SEI is too short: ${payload.size}")

        val declaredLength = u16(payload, 6)
        // packets() already cuts the block to this length, so a mismatch here can only come from a
        // direct call.
        if (declaredLength != payload.size) {
            throw DecodeException("YCTC SEI length is ${payload.size}, declared $declaredLength")
        }
        val leftTimestampUs = u64(payload, 8)
        val rightTimestampUs = u64(payload, 16)
        val leftExposureUs = u32(payload, 24)
        val rightExposureUs = u32(payload, 28)
        val leftExposureStartUs = u32(payload, 32)
        val rightExposureStartUs = u32(payload, 36)
        val leftBridgeTimestampUs = u64(payload, 40)
        val rightBridgeTimestampUs = u64(payload, 48)
        val cameraSequence = u32(payload, 56)
        var sensorGeneration = u32(payload, 60)
        // Bit 2 of bytes 0 and 1 picks which timestamp each sensor reports. Bytes 2 and 3 become
        // the frame ids.
        val bridgeFlags = payload.copyOfRange(64, 68)
        val imuSize = u16(payload, 68)
        val magnetometerSize = u16(payload, 70)
        val imuEnd = headerSize + imuSize
        val magnetometerEnd = imuEnd + magnetometerSize
        // The header, IMU and magnetometer sections must fill the payload exactly. For example, a
        // version 2 block with 2 gyro and 2 accel records has an IMU size of 8 + 4*18 = 80 and a
        // total of 152 bytes when there is no magnetometer data.
        if (magnetometerEnd != payload.size) {
            throw DecodeException("YCTC sensor payload lengths do not match the record size")
        }

        val imu: ImuBlock = if (imuSize > 0) {
            if (imuSize < 8) throw DecodeException("YCTC IMU payload is shorter than its header")
            val imuGeneration = u32(payload, headerSize)
            val gyroscopeCount = u16(payload, headerSize + 4)
            val accelerometerCount = u16(payload, headerSize + 6)
            // The IMU sub-header is 8 bytes (u32 generation, u16 gyro count, u16 accel count),
            // followed by the gyro records and then the accel records.
            val expectedSize = 8 + (gyroscopeCount + accelerometerCount) * SENSOR_RECORD_SIZE
            if (imuSize != expectedSize) throw DecodeException("YCTC IMU length is $imuSize, expected $expectedSize")
            // A header generation of 0 falls back to the IMU generation, and the same value is
            // then used in frameMeta.
            if (sensorGeneration == 0L) sensorGeneration = imuGeneration
            val gyroscopeOffset = headerSize + 8
            val accelerometerOffset = gyroscopeOffset + gyroscopeCount * SENSOR_RECORD_SIZE
            val gyroscope = sensorRecords(payload, gyroscopeOffset, gyroscopeCount)
            val accelerometer = sensorRecords(payload, accelerometerOffset, accelerometerCount)
            // The window spans both sensors' timestamps, whatever their order in the lists.
            val samplePtsUs = (gyroscope.asSequence() + accelerometer.asSequence()).map { it.ptsUs }.toList()
            ImuBlock(
                generation = sensorGeneration,
                windowBeginPtsUs = samplePtsUs.minOrNull() ?: 0L,
                windowEndPtsUs = samplePtsUs.maxOrNull() ?: 0L,
                gyroscope = gyroscope,
                accelerometer = accelerometer
            )
        } else {
            ImuBlock(sensorGeneration, 0L, 0L, emptyList(), emptyList())
        }

        // Each sensor's time is its bridge timestamp when flag bit 2 is set, and its pipeline
        // timestamp otherwise.
        return Packet(
            frameMeta = YctcBridge.FrameMeta(sensorGeneration, listOf(
                YctcBridge.FrameMetaSample(0, bridgeFlags[2].toInt() and 0xff, leftExposureStartUs,
                    if ((bridgeFlags[0].toInt() and 0x04) != 0) leftBridgeTimestampUs else leftTimestampUs),
                YctcBridge.FrameMetaSample(1, bridgeFlags[3].toInt() and 0xff, rightExposureStartUs,
                    if ((bridgeFlags[1].toInt() and 0x04) != 0) rightBridgeTimestampUs else rightTimestampUs)
            )),
            imu = imu,
            exposureUs = Pair(leftExposureUs, rightExposureUs),
            cameraSequence = cameraSequence,
            pipelineTimestampsUs = Pair(leftTimestampUs, rightTimestampUs),
            bridgeTimestampsUs = Pair(leftBridgeTimestampUs, rightBridgeTimestampUs),
            bridgeFlags = bridgeFlags,
            magnetometerPayload = payload.copyOfRange(imuEnd, magnetometerEnd)
        )
    }

    /**
     * The caller's length check guarantees that count records fit from offset onward.
     */
    private fun sensorRecords(payload: ByteArray, offset: Int, count: Int): List<SensorRecord> =
        (0 until count).map { index ->
            val at = offset + index * SENSOR_RECORD_SIZE
            SensorRecord(i16(payload, at), i16(payload, at + 2), i16(payload, at + 4), i32(payload, at + 6),
                u64(payload, at + 10))
        }

    /**
     * Returns the range between each start code and the next one, or the end of the data. The
     * four-byte form is tested first so that 00 00 00 01 is not read as a zero followed by a
     * three-byte code. Bytes before the first start code are ignored.
     */
    private fun annexBNalPayloads(data: ByteArray): List<Pair<Int, Int>> {
        val boundaries = mutableListOf<Pair<Int, Int>>()
        var index = 0
        while (index + 3 <= data.size) {
            if (index + 4 <= data.size && data[index].toInt() == 0 && data[index + 1].toInt() == 0 &&
                data[index + 2].toInt() == 0 && data[index + 3].toInt() == 1) {
                boundaries += index to index + 4
                index += 4
            } else if (data[index].toInt() == 0 && data[index + 1].toInt() == 0 && data[index + 2].toInt() == 1) {
                boundaries += index to index + 3
                index += 3
            } else {
                index += 1
            }
        }
        // Empty ranges, such as back-to-back start codes, are dropped.
        return boundaries.mapIndexedNotNull { boundaryIndex, (_, start) ->
            val end = if (boundaryIndex + 1 < boundaries.size) boundaries[boundaryIndex + 1].first else data.size
            if (end > start) start to end else null
        }
    }

    /**
     * Removes emulation prevention bytes. Byte 03 is dropped after two zeros when the next byte is
     * 0 to 3, so 00 00 03 01 becomes 00 00 01. A 03 at the last position is kept.
     */
    private fun unescape(data: ByteArray, start: Int, end: Int): ByteArray {
        val output = ByteArray(end - start)
        var offset = 0
        var index = start
        var zeroRun = 0
        while (index < end) {
            val value = data[index].toInt() and 0xff
            // The zero count is reset so the next byte starts a new run.
            if (zeroRun >= 2 && value == 3 && index + 1 < end && (data[index + 1].toInt() and 0xff) <= 3) {
                zeroRun = 0
                index += 1
                continue
            }
            output[offset++] = data[index]
            zeroRun = if (value == 0) zeroRun + 1 else 0
            index += 1
        }
        // The output is trimmed only if bytes were removed.
        return if (offset == output.size) output else output.copyOf(offset)
    }

    /**
     * Splits the RBSP into SEI message bodies and stops at trailing bits, either 80 or 00 80. Type
     * and size use 0xFF extension bytes, so FF 05 means 260.
     */
    private fun seiPayloads(rbsp: ByteArray): List<ByteArray> {
        val result = mutableListOf<ByteArray>()
        var offset = 0
        while (offset < rbsp.size &&
            (rbsp.size - offset != 1 || rbsp[offset] != 0x80.toByte()) &&
            (rbsp.size - offset != 2 || rbsp[offset].toInt() != 0 || rbsp[offset + 1] != 0x80.toByte())) {
            var type = 0
            // A run of 0xFF with nothing after it ends parsing without adding a message.
            while (offset < rbsp.size && (rbsp[offset].toInt() and 0xff) == 0xff) {
                type += 255
                offset += 1
            }
            if (offset >= rbsp.size) break
            type += rbsp[offset++].toInt() and 0xff

            var length = 0
            while (offset < rbsp.size && (rbsp[offset].toInt() and 0xff) == 0xff) {
                length += 255
                offset += 1
            }
            if (offset >= rbsp.size) break
            length += rbsp[offset++].toInt() and 0xff

            val end = offset + length
            // A size that runs past the data throws, and that error aborts the whole packets()
            // call.
            if (end > rbsp.size) throw DecodeException("SEI payload exceeds the NAL unit")
            result += rbsp.copyOfRange(offset, end)
            offset = end
        }
        return result
    }

    /**
     * Returns the first index where the magic begins, or -1 when there is none.
     */
    private fun indexOfMagic(data: ByteArray, start: Int, end: Int): Int {
        // When fewer than 4 bytes remain, last is below start and the loop does not run.
        val last = minOf(end, data.size) - MAGIC.size
        for (index in start..last) {
            if (data[index] == MAGIC[0] && data[index + 1] == MAGIC[1] &&
                data[index + 2] == MAGIC[2] && data[index + 3] == MAGIC[3]) {
                return index
            }
        }
        return -1
    }

    /**
     * Sign-extends a u16; for example, 0xFFFF gives -1.
     */
    private fun i16(data: ByteArray, offset: Int) = u16(data, offset).let { if (it >= 0x8000) it - 0x10000 else it }
    /**
     * Combines two u16 halves into a 32-bit Int, so the top bit becomes the sign.
     */
    private fun i32(data: ByteArray, offset: Int) =
        u16(data, offset) or (u16(data, offset + 2) shl 16)
    /**
     * Little-endian; bytes 34 12 give 0x1234.
     */
    private fun u16(data: ByteArray, offset: Int) = (data[offset].toInt() and 0xff) or
        ((data[offset + 1].toInt() and 0xff) shl 8)
    /**
     * Returned as a Long, so values at or above 2^31 stay positive.
     */
    private fun u32(data: ByteArray, offset: Int) = (0 until 4).fold(0L) { value, index ->
        value or ((data[offset + index].toLong() and 0xff) shl (index * 8))
    }
    /**
     * A set top byte bit gives a negative Long.
     */
    private fun u64(data: ByteArray, offset: Int) = (0 until 8).fold(0L) { value, index ->
        value or ((data[offset + index].toLong() and 0xff) shl (index * 8))
    }
    /** Returns the YCTC SEI header size for the given YCTC version. */
    private fun headerSize(version: Int) = if (version == 3) HEADER_SIZE_V3 else HEADER_SIZE

    /** Versions 2 and 3 are accepted. */
    private fun isSupportedVersion(version: Int) = version == FORMAT_VERSION || version == FORMAT_VERSION_V3
}
