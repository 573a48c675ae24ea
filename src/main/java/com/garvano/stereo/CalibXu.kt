/*
 * Builds and parses the fixed-size little-endian byte buffers used for camera calibration
 * commands. The unpack functions turn raw reply buffers into Info, Command and Status records.
 * packCommand and its wrapper packReadChunk build the 16-byte command buffer. packWriteTransfer
 * and unpackTransfer frame up to 48 data bytes with a session id, an offset, a length and a
 * YctcBridge.crc16 checksum. All of them share the u16/u32 helpers and report bad input by
 * throwing XuError.
 */
package com.garvano.stereo

import java.security.SecureRandom

/** Fixed XU layouts for camera calibration commands. */
object CalibXu {
    const val SEL_INFO = 0x02
    const val SEL_COMMAND = 0x04
    const val SEL_TRANSFER = 0x03
    const val SEL_STATUS = 0x05

    const val INFO_LEN = 16
    const val COMMAND_LEN = 16
    /**
     * The transfer buffer holds a 12-byte header (session id, offset, chunk length, crc16)
     * followed by up to DATA_MAX data bytes, so 12 + 48 = 60.
     */
    const val TRANSFER_LEN = 60
    const val STATUS_LEN = 8

    const val UNIT = 0x0A
    const val DATA_MAX = 48
    const val COMMAND_PROTOCOL_VERSION = 1

    const val CMD_BEGIN_WRITE = 0x01
    const val CMD_COMMIT = 0x02
    const val CMD_ACTIVATE = 0x03
    const val CMD_ABORT = 0x04
    const val CMD_READ_CHUNK = 0x05
    const val CMD_UNLOCK_WRITE = 0x06

    const val FLAG_WRITE_UNLOCKED = 0x01
    const val FLAG_SESSION_AUTHORIZED = 0x02

    const val STATE_IDLE = 0
    const val STATE_RECEIVING = 1
    const val STATE_READY = 2
    const val STATE_ERROR = 3

    data class Info(
        val schemaVersion: Int,
        val calibrationVersion: Int,
        val payloadCrc32: Long,
        val payloadLength: Long,
        val statusCode: Int,
    )

    /**
     * stateName maps any value outside the four STATE_ constants to "UNKNOWN", so toString works
     * for any reported state.
     */
    data class Status(val state: Int, val statusCode: Int, val detailCode: Int, val receivedLength: Long) {
        val stateName: String get() = when (state) {
            STATE_IDLE -> "IDLE"
            STATE_RECEIVING -> "RECEIVING"
            STATE_READY -> "READY"
            STATE_ERROR -> "ERROR"
            else -> "UNKNOWN"
        }

        override fun toString(): String =
            "{state=$stateName, status_code=$statusCode, detail_code=$detailCode, received_length=$receivedLength}"
    }

    data class Command(
        val flags: Int,
        val state: Int,
        val protocolVersion: Int,
        val unlockNonce: Long,
        val remainingWindowMs: Long,
        val authorizedSessionId: Long,
    ) {
        /**
         * Each flag is tested as a separate bit, so both can be set at once; for example flags
         * 0x03 gives true for both properties.
         */
        val writeUnlocked: Boolean get() = (flags and FLAG_WRITE_UNLOCKED) != 0
        val sessionAuthorized: Boolean get() = (flags and FLAG_SESSION_AUTHORIZED) != 0
    }

    class XuError(message: String) : RuntimeException(message)

    /**
     * Only the first 13 bytes are decoded, and longer buffers are accepted; bytes 13 to 15 are not
     * read.
     */
    fun unpackInfo(b: ByteArray): Info {
        if (b.size < INFO_LEN) throw XuError("CALIB_INFO length ${b.size} != $INFO_LEN")
        return Info(
            schemaVersion = u16(b, 0),
            calibrationVersion = u16(b, 2),
            payloadCrc32 = u32(b, 4),
            payloadLength = u32(b, 8),
            statusCode = b[12].toInt() and 0xff,
        )
    }

    /**
     * The layout is flags at byte 0, state at byte 1, protocol version as u16 at byte 2, then
     * three u32 fields at offsets 4, 8 and 12.
     */
    fun unpackCommand(b: ByteArray): Command {
        if (b.size < COMMAND_LEN) throw XuError("CALIB_COMMAND length ${b.size} != $COMMAND_LEN")
        return Command(
            flags = b[0].toInt() and 0xff,
            state = b[1].toInt() and 0xff,
            protocolVersion = u16(b, 2),
            unlockNonce = u32(b, 4),
            remainingWindowMs = u32(b, 8),
            authorizedSessionId = u32(b, 12),
        )
    }

    fun unpackStatus(b: ByteArray): Status {
        if (b.size < STATUS_LEN) throw XuError("CALIB_STATUS length ${b.size} != $STATUS_LEN")
        return Status(
            state = b[0].toInt() and 0xff,
            statusCode = b[1].toInt() and 0xff,
            detailCode = u16(b, 2),
            receivedLength = u32(b, 4),
        )
    }

    fun packCommand(
        command: Int,
        schemaVersion: Int = 0,
        sessionId: Long = 0,
        arg0: Long = 0,
        arg1: Long = 0,
    ): ByteArray {
        // All values are checked before the buffer is built, so an out-of-range argument throws
        // XuError instead of being silently truncated by the byte writes.
        checkRange("command", command.toLong(), 0xff)
        checkRange("schema_version", schemaVersion.toLong(), 0xffff)
        checkRange("session_id", sessionId, 0xffffffffL)
        checkRange("arg0", arg0, 0xffffffffL)
        checkRange("arg1", arg1, 0xffffffffL)
        return ByteArray(COMMAND_LEN).also {
            it[0] = command.toByte()
            // Byte 1 is always sent as zero.
            it[1] = 0
            putU16(it, 2, schemaVersion)
            putU32(it, 4, sessionId)
            putU32(it, 8, arg0)
            putU32(it, 12, arg1)
        }
    }

    /**
     * The offset travels in arg0 and the read size in arg1; a negative readSize fails the range
     * check in packCommand.
     */
    fun packReadChunk(sessionId: Long, offset: Long, readSize: Int): ByteArray =
        packCommand(CMD_READ_CHUNK, sessionId = sessionId, arg0 = offset, arg1 = readSize.toLong())

    fun packWriteTransfer(sessionId: Long, offset: Long, chunk: ByteArray): ByteArray {
        if (chunk.isEmpty() || chunk.size > DATA_MAX) throw XuError("write chunk length must be in range 1..$DATA_MAX")
        // Session id 0 is rejected here, which randomSessionId keeps in step with by never
        // returning 0.
        if (sessionId <= 0 || sessionId > 0xffffffffL) throw XuError("write session_id must be in range 1..0xffffffff")
        if (offset !in 0..0xffffffffL) throw XuError("write offset must fit uint32")
        return ByteArray(TRANSFER_LEN).also {
            putU32(it, 0, sessionId)
            putU32(it, 4, offset)
            putU16(it, 8, chunk.size)
            putU16(it, 10, YctcBridge.crc16(chunk))
            // Bytes after the chunk stay zero, because a new ByteArray starts zero-filled.
            System.arraycopy(chunk, 0, it, 12, chunk.size)
        }
    }

    fun unpackTransfer(payload: ByteArray, expectedSessionId: Long, expectedOffset: Long): ByteArray {
        if (payload.size != TRANSFER_LEN) {
            throw XuError("TRANSFER length mismatch: ${payload.size} != $TRANSFER_LEN")
        }
        val sessionId = u32(payload, 0)
        val offset = u32(payload, 4)
        val chunkLength = u16(payload, 8)
        val expectedCrc = u16(payload, 10)
        // This bound also keeps copyOfRange inside the buffer: the largest end index is 12 + 48 =
        // 60, which equals TRANSFER_LEN.
        if (chunkLength == 0 || chunkLength > DATA_MAX) {
            throw XuError("TRANSFER chunk_len out of range: $chunkLength")
        }
        val chunk = payload.copyOfRange(12, 12 + chunkLength)
        val actualCrc = YctcBridge.crc16(chunk)
        if (actualCrc != expectedCrc) {
            throw XuError(String.format("TRANSFER chunk crc16 mismatch: 0x%04x != 0x%04x", actualCrc, expectedCrc))
        }
        // The session and offset are compared only after the checksum passes, so a corrupted chunk
        // is reported as a crc16 mismatch first.
        if (sessionId != expectedSessionId) {
            throw XuError("TRANSFER session_id mismatch: $sessionId != $expectedSessionId")
        }
        if (offset != expectedOffset) {
            throw XuError("TRANSFER offset mismatch: $offset != $expectedOffset")
        }
        return chunk
    }

    fun randomSessionId(rng: SecureRandom = SecureRandom()): Long {
        // Masking maps the signed Int into the range 0 to 0xffffffff; for example -1 becomes
        // 0xffffffff. Zero is then replaced by 1, so the result always passes packWriteTransfer's
        // 1..0xffffffff check.
        val value = rng.nextInt().toLong() and 0xffffffffL
        return if (value == 0L) 1L else value
    }

    private fun checkRange(name: String, value: Long, max: Long) {
        if (value !in 0..max) throw XuError("$name is outside its protocol range")
    }

    /**
     * Reads two bytes little-endian; for example bytes 0x34 then 0x12 give 0x1234.
     */
    internal fun u16(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)

    /**
     * The result is a Long so that values above 0x7fffffff stay positive; for example four 0xff
     * bytes give 4294967295.
     */
    internal fun u32(b: ByteArray, o: Int): Long =
        ((b[o].toLong() and 0xff) or ((b[o + 1].toLong() and 0xff) shl 8) or
            ((b[o + 2].toLong() and 0xff) shl 16) or ((b[o + 3].toLong() and 0xff) shl 24))

    /**
     * Only the low 16 bits of v are written; any higher bits are dropped.
     */
    private fun putU16(b: ByteArray, o: Int, v: Int) {
        b[o] = v.toByte()
        b[o + 1] = (v ushr 8).toByte()
    }

    private fun putU32(b: ByteArray, o: Int, v: Long) {
        b[o] = (v and 0xff).toByte()
        b[o + 1] = ((v ushr 8) and 0xff).toByte()
        b[o + 2] = ((v ushr 16) and 0xff).toByte()
        b[o + 3] = ((v ushr 24) and 0xff).toByte()
    }
}
