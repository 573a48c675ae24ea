/*
 * Drives a camera's UVC extension unit through Android USB control transfers: exposure time on
 * selector 7, and average bitrate plus rate-control (RC) frames on selector 9. Each public entry
 * point finds the VideoControl interface and optionally claims it. It then issues SET_CUR, reads
 * back with GET_CUR and releases the interface in a finally block, so callers passing claimVc =
 * false must hold the claim themselves. Exposure writes first probe GET_LEN, GET_INFO and the
 * MIN/MAX/RES limits, and skip the write when the request falls outside them. Results come back as
 * an ExposureAttempt status, a bitrate readback, or a map built from a parsed RC frame.
 */
package com.garvano.stereo

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.util.Log

/**
 * UVC extension-unit controls on unit 10 of the VideoControl interface.
 *
 * Selector 7 is the exposure time in microseconds: a 4-byte payload carries
 * one value, an 8-byte payload carries MAX then MIN.
 * Selector 9 takes the average bitrate in Kbps as a 32-bit little-endian
 * value, and also carries 60-byte RC_CONFIG frames (16-byte header + TLVs).
 */
object YctcXuControls {
    private const val TAG = "YctcXuControls"
    /**
     * bmRequestType for a class-specific, interface-recipient request: 0x21 is host-to-device for
     * SET, and 0xA1 below is the device-to-host form used by every GET read.
     */
    private const val BM_SET = 0x21
    private const val BM_GET = 0xA1
    private const val SET_CUR = 0x01
    private const val GET_CUR = 0x81
    private const val GET_MIN = 0x82
    private const val GET_MAX = 0x83
    private const val GET_RES = 0x84
    private const val GET_LEN = 0x85
    private const val GET_INFO = 0x86
    private const val XU_UNIT = 10
    private const val SELECTOR_EXPOSURE_TIME = 7
    /**
     * Command byte written at frame offset 3 by rcPackFrame and returned as "command" by rcParse.
     */
    const val RC_CMD_SET_CONFIG = 1
    const val RC_CMD_GET_CONFIG = 2
    const val RC_CMD_GET_CAPABILITY = 3
    private const val RC_PROTOCOL_VERSION = 1
    /**
     * A 16-byte header leaves room for at most 44 TLV bytes, and 60 is both the SET_CUR length and
     * the GET_CUR buffer size in rcExchange.
     */
    private const val RC_HEADER_LEN = 16
    private const val RC_FRAME_LEN = 60
    private const val RC_FLAG_APPLY_NOW = 0x02
    private const val SELECTOR_BITRATE = 9
    private const val RC_TLV_BIT_RATE = 0x01
    private const val RC_TLV_GOP = 0x04
    /**
     * Maps TLV type bytes to the keys rcParse stores in its "values" map; unlisted types get a
     * "tlv_0xNN" key instead, e.g. type 0x40 becomes "tlv_0x40".
     */
    private val RC_TLV_NAMES = mapOf(
        0x01 to "bit_rate",
        0x02 to "max_bit_rate",
        0x03 to "target_bit_rate",
        0x04 to "gop",
        0x05 to "stats_time",
        0x06 to "src_frame_rate",
        0x07 to "dst_frame_rate",
        0x08 to "i_qp",
        0x09 to "p_qp",
        0x30 to "codec_mask",
        0x31 to "mode_mask",
        0x32 to "stream_count",
        0x33 to "min_bitrate_kbps",
        0x34 to "max_bitrate_kbps",
        0x35 to "default_bitrate_kbps",
        0x7F to "status"
    )
    /**
     * Timeout passed to every controlTransfer call here.
     */
    private const val TIMEOUT_MS = 3000
    /**
     * Microsecond bounds enforced by exposureNsToUs, and used as fallbacks in
     * exposureCapabilityStatus when the device reports no MIN or MAX.
     */
    const val EXPOSURE_MIN_US = 250
    const val EXPOSURE_MAX_US = 10_000
    /**
     * 9 * 1024 = 9216 Kbps, inside the 8192..15360 range that setAverageBitrateKbps accepts.
     */
    const val BITRATE_9_MBPS_KBPS = 9 * 1024

    /**
     * Outcome of one exposure write. status is "invalid_request", "vc_claim_failed", a code from
     * exposureCapabilityStatus, "set_cur_failed", "readback_failed", "readback_mismatch",
     * "verified" or "exception_<ClassName>", and appliedNs is non-null only with "verified". The
     * optional fields record what was learned before the attempt stopped.
     */
    data class ExposureAttempt(
        val appliedNs: Int?,
        val status: String,
        val length: Int? = null,
        val info: Int? = null,
        val minimumUs: Int? = null,
        val maximumUs: Int? = null,
        val resolutionUs: Int? = null,
        val setResult: Int? = null,
        val readbackUs: Int? = null,
        val readbackSecondaryUs: Int? = null,
    ) {
        /// True only when GET_CUR physically read back the requested value.
        val verified: Boolean get() = appliedNs != null && status == "verified"
    }

    /// Does not close fd. Applies/verifies, then releases the claimed interface.
    fun setExposureTimeNs(
        conn: UsbDeviceConnection,
        device: UsbDevice,
        exposureNs: Int,
        claimVc: Boolean = true,
    ): ExposureAttempt {
        // Values that are not whole microseconds or fall outside 250..10000 us become
        // "invalid_request" before the USB interface is touched.
        val exposureUs = try {
            exposureNsToUs(exposureNs)
        } catch (error: IllegalArgumentException) {
            Log.w(TAG, "invalid exposure for XU control: ${error.message}")
            return ExposureAttempt(null, "invalid_request")
        }
        // ui stays null when no interface id matches the VideoControl number, which makes the
        // claim below fail if claimVc is true.
        val vcIf = CalibrationReader.vcInterfaceNumber(device)
        val ui = (0 until device.interfaceCount).map(device::getInterface)
            .firstOrNull { it.id == vcIf }
        // With claimVc false nothing is claimed here and the finally block releases nothing.
        val claimed = claimVc && ui != null && conn.claimInterface(ui, true)
        if (claimVc && !claimed) {
            Log.w(TAG, "could not claim VideoControl interface")
            return ExposureAttempt(null, "vc_claim_failed")
        }
        // wIndex for an extension-unit request puts the unit ID in the high byte and the interface
        // number in the low byte, e.g. interface 2 gives 0x0A02.
        fun xuIndex(interfaceNumber: Int) = (interfaceNumber and 0xFF) or 0xA00
        return try {
            // Read LEN, INFO, MIN, MAX and RES before any SET_CUR.
            val length = getU16(conn, GET_LEN, SELECTOR_EXPOSURE_TIME, xuIndex(vcIf))
            // Bit 0x02 of this value decides later, in exposureCapabilityStatus, whether the
            // control accepts SET_CUR.
            val info = getU8(conn, GET_INFO, SELECTOR_EXPOSURE_TIME, xuIndex(vcIf))
            // Narrowest range: the largest reported minimum and the smallest reported maximum.
            val minimum = getExposureValues(
                conn, GET_MIN, SELECTOR_EXPOSURE_TIME, xuIndex(vcIf),
                exposurePayloadLength(length),
            )?.maxOrNull()
            // With an 8-byte payload each GET returns { MAX, MIN }, e.g. GET_MIN {300, 250} gives
            // minimum 300 and GET_MAX {10000, 9000} gives maximum 9000. A failed transfer leaves
            // null, which falls back to the built-in bounds.
            val maximum = getExposureValues(
                conn, GET_MAX, SELECTOR_EXPOSURE_TIME, xuIndex(vcIf),
                exposurePayloadLength(length),
            )?.minOrNull()
            // The largest reported resolution is kept, so the step check uses the coarsest
            // granularity.
            val resolution = getExposureValues(
                conn, GET_RES, SELECTOR_EXPOSURE_TIME, xuIndex(vcIf),
                exposurePayloadLength(length),
            )?.maxOrNull()
            // A non-null status means the device limits reject the request; the write is skipped
            // and the probed limits are returned with that status.
            exposureCapabilityStatus(exposureUs, length, info, minimum, maximum, resolution)?.let { blocked ->
                Log.w(TAG, "EXPOSURE_TIME unsupported/invalid len=$length info=$info " +
                    "range=$minimum..$maximum res=$resolution requested=${exposureUs}us")
                return ExposureAttempt(null, blocked, length, info,
                    minimum, maximum, resolution)
            }
            // Only 4 or 8 can result here, because other reported lengths were already rejected as
            // "unsupported_length".
            val payloadLength = exposurePayloadLength(length)
            val payload = encodeExposurePayload(exposureUs, payloadLength)
            val index = xuIndex(vcIf)
            // controlTransfer returns the byte count on success or a negative value on failure, so
            // any other count is treated as a failed write.
            val r = conn.controlTransfer(
                BM_SET, SET_CUR, SELECTOR_EXPOSURE_TIME shl 8, index, payload, payload.size,
                TIMEOUT_MS,
            )
            if (r != payload.size) {
                Log.w(TAG, "EXPOSURE_TIME SET_CUR failed r=$r")
                return ExposureAttempt(null, "set_cur_failed", length, info,
                    minimum, maximum, resolution, r)
            }
            // Reads back with the same length as the write, so an 8-byte control returns both MAX
            // and MIN.
            val values = getExposureValues(
                conn, GET_CUR, SELECTOR_EXPOSURE_TIME, xuIndex(vcIf), payloadLength,
            )
            val readbackPrimary = values?.firstOrNull()
            val readbackSecondary = values?.getOrNull(1)
            if (values == null) {
                Log.w(TAG, "EXPOSURE_TIME GET_CUR readback failed")
                return ExposureAttempt(null, "readback_failed", length, info,
                    minimum, maximum, resolution, r)
            }
            // Every returned value must equal the request; with 8 bytes, MAX and MIN must both
            // read back as exposureUs.
            if (!exposureReadbackMatches(exposureUs, values)) {
                Log.w(TAG, "EXPOSURE_TIME readback mismatch requested=$exposureUs actual=$values")
                return ExposureAttempt(null, "readback_mismatch", length, info,
                    minimum, maximum, resolution, r, readbackPrimary, readbackSecondary)
            }
            // Taken from the request because the readback matched it; at most 10_000 us * 1000 =
            // 10_000_000 ns, which fits in Int.
            val readbackNs = exposureUs * 1000
            Log.i(TAG, "exposure requested=${exposureNs}ns readback=${values}us")
            ExposureAttempt(readbackNs, "verified", length, info,
                minimum, maximum, resolution, r, readbackPrimary, readbackSecondary)
        } catch (t: Throwable) {
            // Exceptions are reported by class name only, e.g. "exception_IllegalStateException",
            // without the probed limits.
            Log.w(TAG, "exposure control failed", t)
            ExposureAttempt(null, "exception_${t::class.java.simpleName}")
        } finally {
            // Runs on every exit after a successful claim, including the early returns inside try;
            // a failing release is swallowed.
            if (claimed && ui != null) runCatching { conn.releaseInterface(ui) }
        }
    }

    /// Applies an exposure range, then verifies GET_CUR.
    /// The 8-byte payload is { MAX, MIN }; a 4-byte payload carries MAX only.
    /// Does not set the AE mode.
    fun setExposureRangeUs(conn: UsbDeviceConnection, device: UsbDevice, minUs: Int,
                           maxUs: Int, claimVc: Boolean = true): ExposureAttempt {
        // Bounds are checked directly in microseconds; GET_INFO, MIN, MAX and RES are not probed
        // on this path.
        if (minUs < EXPOSURE_MIN_US || maxUs > EXPOSURE_MAX_US || minUs > maxUs) {
            return ExposureAttempt(null, "invalid_request")
        }
        fun xuIndex(interfaceNumber: Int) = (interfaceNumber and 0xFF) or 0xA00
        val vcIf = CalibrationReader.vcInterfaceNumber(device)
        val ui = (0 until device.interfaceCount).map(device::getInterface).firstOrNull { it.id == vcIf }
        val claimed = claimVc && ui != null && conn.claimInterface(ui, true)
        if (claimVc && !claimed) return ExposureAttempt(null, "vc_claim_failed")
        return try {
            // A null or unexpected GET_LEN result falls back to the 4-byte form through
            // exposurePayloadLength.
            val length = getU16(conn, GET_LEN, SELECTOR_EXPOSURE_TIME, xuIndex(vcIf))
            val payload = encodeExposureRangePayload(minUs, maxUs,
                exposurePayloadLength(length))
            val result = conn.controlTransfer(BM_SET, SET_CUR, SELECTOR_EXPOSURE_TIME shl 8,
                xuIndex(vcIf), payload, payload.size, TIMEOUT_MS)
            if (result != payload.size) {
                ExposureAttempt(null, "set_cur_failed", length, setResult = result)
            } else {
                // A short GET_CUR yields null, which never equals expected and so gives
                // "readback_mismatch".
                val readback = getExposureValues(conn, GET_CUR, SELECTOR_EXPOSURE_TIME,
                    xuIndex(vcIf), payload.size)
                // The payload is decoded back into [MAX] or [MAX, MIN], so a 4-byte control
                // verifies only MAX.
                val expected = decodeExposureValues(payload)
                if (readback == expected) {
                    Log.i(TAG, "exposure range ${minUs}..${maxUs}us readback=$readback")
                    // appliedNs reports the upper bound, e.g. 250..4000 us gives 4_000_000 ns.
                    ExposureAttempt(maxUs * 1000, "verified", length,
                        setResult = result,
                        readbackUs = readback?.firstOrNull(), readbackSecondaryUs = readback?.getOrNull(1))
                } else {
                    ExposureAttempt(null, "readback_mismatch", length,
                        setResult = result,
                        readbackUs = readback?.firstOrNull(), readbackSecondaryUs = readback?.getOrNull(1))
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "exposure range control failed", t)
            ExposureAttempt(null, "exception_${t::class.java.simpleName}")
        } finally {
            if (claimed && ui != null) runCatching { conn.releaseInterface(ui) }
        }
    }

    /**
     * Example: min 250, max 4000 with length 8 gives A0 0F 00 00 FA 00 00 00.
     */
    internal fun encodeExposureRangePayload(minUs: Int, maxUs: Int, length: Int): ByteArray = when (length) {
        // A single value: only MAX is sent.
        4 -> encodeU32Le(maxUs)
        // { MAX, MIN }
        8 -> encodeU32Le(maxUs) + encodeU32Le(minUs)
        else -> throw IllegalArgumentException("unsupported exposure payload length $length")
    }

    /// Sets the average bitrate on selector 9 and returns the GET_CUR readback,
    /// or null when claiming, writing or reading back fails.
    fun setAverageBitrateKbps(
        conn: UsbDeviceConnection,
        device: UsbDevice,
        bitrateKbps: Int,
        claimVc: Boolean = true
    ): Int? {
        // This check sits outside the try block, so an out-of-range rate throws
        // IllegalArgumentException to the caller instead of returning null.
        require(bitrateKbps in 8192..15360) { "bitrate must be 8192..15360 Kbps" }
        val vcIf = CalibrationReader.vcInterfaceNumber(device)
        val ui = (0 until device.interfaceCount).map(device::getInterface)
            .firstOrNull { it.id == vcIf }
        val claimed = claimVc && ui != null && conn.claimInterface(ui, true)
        if (claimVc && !claimed) {
            Log.w(TAG, "could not claim VideoControl interface")
            return null
        }
        fun xuIndex(interfaceNumber: Int) = (interfaceNumber and 0xFF) or 0xA00
        var readback: Int? = null
        try {
            // Sent as a plain 4-byte little-endian value; the 60-byte RC frames go to the same
            // selector through rcExchange.
            val payload = encodeU32Le(bitrateKbps)
            val r = conn.controlTransfer(BM_SET, SET_CUR, SELECTOR_BITRATE shl 8,
                xuIndex(vcIf), payload, payload.size, TIMEOUT_MS)
            if (r != payload.size) {
                Log.w(TAG, "BITRATE SET_CUR failed r=$r")
            } else {
                val observed = ByteArray(4)
                val g = conn.controlTransfer(BM_GET, GET_CUR, SELECTOR_BITRATE shl 8,
                    xuIndex(vcIf), observed, observed.size, TIMEOUT_MS)
                // A failed or short GET_CUR leaves readback null even though SET_CUR succeeded.
                if (g != observed.size) Log.w(TAG, "BITRATE GET_CUR failed r=$g")
                else {
                    readback = decodeU32Le(observed)
                    Log.i(TAG, "average bitrate requested=$bitrateKbps Kbps readback=$readback Kbps")
                }
            }
        } catch (t: Throwable) {
            // Exceptions are logged and swallowed, and the method returns readback, which is null
            // unless GET_CUR completed.
            Log.w(TAG, "bitrate control failed", t)
        } finally {
            if (claimed && ui != null) runCatching { conn.releaseInterface(ui) }
        }
        return readback
    }

    /** Pack one 60-byte RC frame: 16-byte header followed by the TLV payload. */
    internal fun rcPackFrame(
        command: Int,
        fieldMask: Int = 0,
        flags: Int = 0,
        payload: ByteArray = ByteArray(0),
    ): ByteArray {
        require(payload.size <= RC_FRAME_LEN - RC_HEADER_LEN) { "RC payload too long" }
        // Header bytes 4 to 6 and any space after the payload stay zero.
        val out = ByteArray(RC_FRAME_LEN)
        out[0] = 'R'.code.toByte()
        out[1] = 'C'.code.toByte()
        out[2] = RC_PROTOCOL_VERSION.toByte()
        // Only the low byte of command and of flags is kept.
        out[3] = command.toByte()
        out[7] = flags.toByte()
        // Field mask goes in bytes 8-11 and payload length in bytes 14-15, both little-endian,
        // with bytes 12-13 zero.
        putU32(out, 8, fieldMask)
        putU16(out, 12, 0)
        putU16(out, 14, payload.size)
        System.arraycopy(payload, 0, out, RC_HEADER_LEN, payload.size)
        return out
    }

    /**
     * Example: rcU32Tlv(0x04, 30) gives 04 04 1E 00 00 00, that is type, length 4, then the value
     * little-endian.
     */
    internal fun rcU32Tlv(type: Int, value: Int): ByteArray = ByteArray(6).also {
        it[0] = type.toByte(); it[1] = 4; putU32(it, 2, value)
    }

    /** Parse one 60-byte RC frame; TLV parsing stops at the first empty or truncated entry. */
    internal fun rcParse(frame: ByteArray): Map<String, Any?>? {
        // A wrong size or missing 'R','C' magic returns null, which rcExchange reports as
        // "bad_rc_frame".
        if (frame.size != RC_FRAME_LEN || frame[0] != 'R'.code.toByte()
            || frame[1] != 'C'.code.toByte()
        ) return null
        // Payload length is clamped to 0..44, so a corrupt header cannot push parsing past the
        // frame.
        val length = ((frame[14].toInt() and 0xff) or
            ((frame[15].toInt() and 0xff) shl 8)).coerceIn(0, RC_FRAME_LEN - RC_HEADER_LEN)
        val values = linkedMapOf<String, Any?>()
        var pos = RC_HEADER_LEN
        val end = RC_HEADER_LEN + length
        while (pos + 2 <= end) {
            val type = frame[pos++].toInt() and 0xff
            val size = frame[pos++].toInt() and 0xff
            // A zero-size entry or one running past end stops parsing; entries already read are
            // kept.
            if (size == 0 || pos + size > end) break
            var value = 0L
            // Only the first four value bytes are decoded, little-endian into a Long. Example:
            // type 0x01, size 4, bytes 00 24 00 00 gives bit_rate = 9216.
            for (i in 0 until minOf(size, 4)) {
                value = value or ((frame[pos + i].toLong() and 0xffL) shl (8 * i))
            }
            // A repeated type overwrites the earlier value but keeps its first position in the
            // linked map.
            values[RC_TLV_NAMES[type] ?: "tlv_0x%02x".format(type)] = value
            pos += size
        }
        return mapOf(
            "command" to (frame[3].toInt() and 0xff),
            "codec" to (frame[5].toInt() and 0xff),
            "rc_mode" to (frame[6].toInt() and 0xff),
            "flags" to (frame[7].toInt() and 0xff),
            "values" to values,
        )
    }

    /**
     * One request/response round: the 60-byte request goes out with SET_CUR on selector 9, and a
     * 60-byte response is read back with GET_CUR on the same selector and parsed. Failures return
     * a map with an "error" key, plus "result" holding the transfer return value when SET_CUR or
     * GET_CUR falls short.
     */
    private fun rcExchange(
        conn: UsbDeviceConnection,
        device: UsbDevice,
        request: ByteArray,
        claimVc: Boolean,
    ): Map<String, Any?> {
        fun xuIndex(interfaceNumber: Int) = (interfaceNumber and 0xFF) or 0xA00
        val vcIf = CalibrationReader.vcInterfaceNumber(device)
        val ui = (0 until device.interfaceCount).map(device::getInterface).firstOrNull { it.id == vcIf }
        val claimed = claimVc && ui != null && conn.claimInterface(ui, true)
        return try {
            val index = xuIndex(vcIf)
            val set = conn.controlTransfer(BM_SET, SET_CUR, SELECTOR_BITRATE shl 8, index,
                request, request.size, TIMEOUT_MS)
            if (set != request.size) {
                Log.w(TAG, "RC_CONFIG SET_CUR failed r=$set")
                return mapOf("error" to "set_cur_failed", "result" to set)
            }
            val response = ByteArray(RC_FRAME_LEN)
            val got = conn.controlTransfer(BM_GET, GET_CUR, SELECTOR_BITRATE shl 8, index,
                response, response.size, TIMEOUT_MS)
            if (got != response.size) {
                Log.w(TAG, "RC_CONFIG GET_CUR failed r=$got")
                return mapOf("error" to "get_cur_failed", "result" to got)
            }
            rcParse(response) ?: mapOf("error" to "bad_rc_frame")
        } catch (t: Throwable) {
            Log.w(TAG, "RC_CONFIG exchange failed", t)
            mapOf("error" to "exception_${t::class.java.simpleName}")
        } finally {
            if (claimed && ui != null) runCatching { conn.releaseInterface(ui) }
        }
    }

    fun rcQuery(
        conn: UsbDeviceConnection,
        device: UsbDevice,
        claimVc: Boolean = true,
    ): Map<String, Any?> {
        // Capability is queried before config, and each rcExchange claims and releases the
        // interface on its own, so a failure in one does not stop the other.
        val capability = rcExchange(conn, device, rcPackFrame(RC_CMD_GET_CAPABILITY), claimVc)
        val config = rcExchange(conn, device, rcPackFrame(RC_CMD_GET_CONFIG), claimVc)
        return mapOf("capability" to capability, "config" to config)
    }

    /** Apply bit rate and GOP through an RC_CONFIG frame, then read the config back. */
    fun rcSetBitrateKbps(
        conn: UsbDeviceConnection,
        device: UsbDevice,
        kbps: Int,
        claimVc: Boolean = true,
        gopFrames: Int = 30,
    ): Map<String, Any?> {
        // Two U32 TLVs, bit rate (0x01) then GOP (0x04), make 12 payload bytes, so header bytes
        // 14-15 hold 12.
        val request = rcPackFrame(
            RC_CMD_SET_CONFIG,
            SELECTOR_BITRATE,
            RC_FLAG_APPLY_NOW,
            rcU32Tlv(RC_TLV_BIT_RATE, kbps) + rcU32Tlv(RC_TLV_GOP, gopFrames),
        )
        val apply = rcExchange(conn, device, request, claimVc)
        // A separate GET_CONFIG round follows, so the result holds both the SET response ("apply")
        // and the config read afterwards ("config_after").
        val config = rcExchange(conn, device, rcPackFrame(RC_CMD_GET_CONFIG), claimVc)
        return mapOf("requested_kbps" to kbps, "requested_gop" to gopFrames,
            "apply" to apply, "config_after" to config)
    }

    /**
     * Keeps the low 32 bits, low byte first, e.g. 9216 (0x2400) becomes 00 24 00 00; negative
     * values encode as two's complement.
     */
    internal fun encodeU32Le(value: Int): ByteArray = byteArrayOf(
        value.toByte(),
        (value ushr 8).toByte(),
        (value ushr 16).toByte(),
        (value ushr 24).toByte(),
    )

    /**
     * Example: 1000 us with length 8 gives E8 03 00 00 E8 03 00 00.
     */
    internal fun encodeExposurePayload(exposureUs: Int, length: Int): ByteArray = when (length) {
        // A single exposure value.
        4 -> encodeU32Le(exposureUs)
        // { MAX, MIN }, both set to the same value.
        8 -> encodeU32Le(exposureUs) + encodeU32Le(exposureUs)
        else -> throw IllegalArgumentException("unsupported exposure payload length $length")
    }

    /**
     * Inverse of the exposure encoders: 4 bytes give one value, and 8 bytes give [first, second],
     * i.e. [MAX, MIN].
     */
    internal fun decodeExposureValues(bytes: ByteArray): List<Int> = when (bytes.size) {
        4 -> listOf(decodeU32Le(bytes))
        8 -> listOf(decodeU32Le(bytes, 0), decodeU32Le(bytes, 4))
        else -> throw IllegalArgumentException("unsupported exposure payload length ${bytes.size}")
    }

    /**
     * An empty list never matches.
     */
    internal fun exposureReadbackMatches(exposureUs: Int, values: List<Int>): Boolean =
        values.isNotEmpty() && values.all { it == exposureUs }

    /**
     * A null length (GET_LEN failed) and any unexpected length both fall back to the 4-byte form;
     * only a reported 8 selects two values.
     */
    private fun exposurePayloadLength(reportedLength: Int?): Int {
        return when (reportedLength) {
            null, 4 -> 4
            8 -> 8
            else -> 4
        }
    }

    internal fun exposureNsToUs(value: Int): Int {
        // Example: 1_500_000 ns gives 1500 us, 1_500_500 ns fails here, and 100_000 ns (100 us)
        // fails the range check below.
        require(value % 1000 == 0) { "exposure must resolve to whole microseconds" }
        val microseconds = value / 1000
        require(microseconds in EXPOSURE_MIN_US..EXPOSURE_MAX_US) {
            "exposure must be $EXPOSURE_MIN_US..$EXPOSURE_MAX_US us"
        }
        return microseconds
    }

    /**
     * Checks run in order and the first failure wins; null means the write may proceed. Missing
     * MIN/MAX fall back to 250/10000 us and missing RES to a step of 1. Example: minimum 250 and
     * resolution 10 accept 1000 us, since (1000 - 250) % 10 == 0, but 1005 us returns
     * "invalid_step".
     */
    internal fun exposureCapabilityStatus(
        exposureUs: Int,
        length: Int?,
        info: Int?,
        minimum: Int?,
        maximum: Int?,
        resolution: Int?,
    ): String? = when {
        length != null && length != 4 && length != 8 -> "unsupported_length"
        // Bit 0x02 of GET_INFO is the UVC flag for SET support.
        info != null && (info and 0x02) == 0 -> "not_writable"
        minimum != null && maximum != null && minimum > maximum -> "invalid_range"
        (minimum ?: EXPOSURE_MIN_US) > exposureUs ||
            exposureUs > (maximum ?: EXPOSURE_MAX_US) -> "out_of_range"
        // Runs before the modulo below, so a zero resolution never reaches the division.
        resolution != null && resolution <= 0 -> "invalid_resolution"
        (exposureUs - (minimum ?: EXPOSURE_MIN_US)) %
            (resolution ?: 1) != 0 -> "invalid_step"
        else -> null
    }

    private fun getU8(
        conn: UsbDeviceConnection,
        request: Int,
        selector: Int,
        index: Int,
    ): Int? {
        // These GET helpers return null when the transfer fails or moves fewer bytes than
        // requested.
        val b = ByteArray(1)
        val r = conn.controlTransfer(BM_GET, request, selector shl 8, index, b, 1, TIMEOUT_MS)
        return if (r == 1) b[0].toInt() and 0xff else null
    }

    private fun getU16(
        conn: UsbDeviceConnection,
        request: Int,
        selector: Int,
        index: Int,
    ): Int? {
        val b = ByteArray(2)
        val r = conn.controlTransfer(BM_GET, request, selector shl 8, index, b, 2, TIMEOUT_MS)
        // Combined little-endian, e.g. 08 00 gives 8.
        return if (r == 2) (b[0].toInt() and 0xff) or ((b[1].toInt() and 0xff) shl 8) else null
    }

    private fun getU32(
        conn: UsbDeviceConnection,
        request: Int,
        selector: Int,
        index: Int,
    ): Int? {
        val b = ByteArray(4)
        val r = conn.controlTransfer(BM_GET, request, selector shl 8, index, b, 4, TIMEOUT_MS)
        return if (r == 4) decodeU32Le(b) else null
    }

    private fun getExposureValues(
        conn: UsbDeviceConnection,
        request: Int,
        selector: Int,
        index: Int,
        length: Int,
    ): List<Int>? {
        // length must be 4 or 8, otherwise decodeExposureValues throws after a complete transfer.
        val b = ByteArray(length)
        val r = conn.controlTransfer(BM_GET, request, selector shl 8, index, b, length, TIMEOUT_MS)
        return if (r == length) decodeExposureValues(b) else null
    }

    private fun putU16(out: ByteArray, offset: Int, value: Int) {
        // Stores only the low 16 bits, low byte first.
        out[offset] = value.toByte(); out[offset + 1] = (value ushr 8).toByte()
    }

    private fun putU32(out: ByteArray, offset: Int, value: Int) {
        out[offset] = value.toByte(); out[offset + 1] = (value ushr 8).toByte()
        out[offset + 2] = (value ushr 16).toByte(); out[offset + 3] = (value ushr 24).toByte()
    }

    /**
     * Values with the top bit set come back as a negative Int.
     */
    internal fun decodeU32Le(bytes: ByteArray, offset: Int = 0): Int =
        (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8) or
            ((bytes[offset + 2].toInt() and 0xff) shl 16) or
            ((bytes[offset + 3].toInt() and 0xff) shl 24)
}
