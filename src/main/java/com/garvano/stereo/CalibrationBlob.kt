/*
 * Builds, validates and reads the calibration blob: a 64-byte little-endian header, then a
 * payload, then a CRC-32 over everything before the CRC. buildKalibrV2 checks a Kalibr YAML
 * payload with validateKalibrYaml and packs the magic, schema, a zero short, the payload length
 * and the encodeSerial slot into the header. It then appends the CRC. The readers work the other
 * way, with hasMagic gating each one: schemaOf reads the schema short, serialOf reads the serial
 * slot at the offset from serialOffsetOf, and payloadOf checks the total size and the CRC before
 * returning the payload bytes.
 */
package com.garvano.stereo

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.zip.CRC32

object CalibrationBlob {
    val MAGIC = byteArrayOf('Z'.code.toByte(), 'X'.code.toByte(), 'C'.code.toByte(), 'Z'.code.toByte())
    const val HEADER_SIZE = 64
    const val MAX_BLOB_SIZE = 8 * 1024
    const val SCHEMA_V1 = 1
    const val SCHEMA_V2 = 2
    const val SCHEMA_V3 = 3

    // Serial-number layout. Legacy v1/v2 place sn[32] at [12..44); schema v3 shifts
    // it to [320..352). Readers pick the offset from serialOffsetOf().
    const val SN_OFFSET = 12
    const val SN_SIZE = 32
    const val SN_OFFSET_V3 = 320

    // Kalibr YAML payloads must contain every one of these markers.
    val KALIBR_REQUIRED_FIELDS = listOf(
        "cam0:",
        "cam1:",
        "T_cam_imu:",
        "T_cn_cnm1:",
        "timeshift_cam_imu:",
    )

    // Factory serials are "YC" followed by exactly 12 digits.
    private val FACTORY_SERIAL = Regex("^YC\\d{12}$")

    /** True iff [serial] is a real production serial (YC + 12 digits). */
    fun isFactorySerial(serial: String?): Boolean =
        serial != null && serial.matches(FACTORY_SERIAL)

    /**
     * Validates a schema v2 Kalibr YAML payload and returns its UTF-8 text.
     *
     * Throws [IllegalArgumentException] when the payload is empty, contains a NUL
     * byte, is not UTF-8, or is missing any of the required Kalibr fields. This is
     * field-presence checking, not a full YAML schema validation.
     */
    fun validateKalibrYaml(payload: ByteArray): String {
        require(payload.isNotEmpty()) { "Kalibr YAML payload is empty" }
        // A NUL byte is rejected separately because UTF-8 decoding would accept it as an ordinary
        // U+0000 character.
        require(payload.none { it == 0.toByte() }) { "Kalibr YAML payload contains a NUL byte" }
        val text = try {
            // Both actions are set to REPORT, so bad byte sequences throw CharacterCodingException
            // instead of being silently replaced with U+FFFD.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload))
                .toString()
        } catch (e: CharacterCodingException) {
            throw IllegalArgumentException("Kalibr YAML payload is not valid UTF-8", e)
        }

        // Each marker is a plain substring test, so a marker found anywhere in the text counts;
        // every absent marker is listed, in KALIBR_REQUIRED_FIELDS order, in the error message.
        val missing = KALIBR_REQUIRED_FIELDS.filterNot { text.contains(it) }
        require(missing.isEmpty()) {
            "Kalibr YAML payload is missing required fields: ${missing.joinToString(", ")}"
        }
        return text
    }

    /**
     * Encodes a serial into a NUL-padded sn[32] slot.
     */
    fun encodeSerial(serial: String): ByteArray {
        require(serial.isNotEmpty()) { "serial number is required for a schema v2 calibration write" }
        // ISO-8859-1 writes one byte per char, so once the ASCII check passes raw.size equals
        // serial.length; for example, a 14-character serial gives 14 bytes.
        val raw = serial.toByteArray(Charsets.ISO_8859_1)
        require(serial.all { it.code < 0x80 }) { "serial number must use printable ASCII" }
        require(raw.size <= SN_SIZE) { "serial number must be at most $SN_SIZE bytes" }
        // Range 33..126 excludes space and control bytes, which is the same range serialOf accepts
        // on read.
        require(raw.all { (it.toInt() and 0xFF) in 33..126 }) {
            "serial number must use printable ASCII without spaces"
        }
        // copyOf pads with zero bytes, so a 14-byte serial is followed by 18 NULs; a full 32-byte
        // serial has no terminator, and serialOf then takes the whole slot.
        return raw.copyOf(SN_SIZE)
    }

    fun buildKalibrV2(yaml: ByteArray, serial: String): ByteArray {
        // The returned text is discarded; only the throw matters, so an invalid payload stops the
        // build before any bytes are produced.
        validateKalibrYaml(yaml)
        // The header holds the magic at 0..4, the schema at 4..6, a zero short at 6..8, the
        // payload size at 8..12 and the serial at 12..44; the rest of the 64 bytes stays zero
        // because allocate zero-fills.
        val header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN).apply {
            put(MAGIC)
            putShort(SCHEMA_V2.toShort())
            putShort(0)
            putInt(yaml.size)
            put(encodeSerial(serial))
        }.array()

        val withoutCrc = header + yaml
        // For example, a 1000-byte YAML yields 64 + 1000 + 4 = 1068 bytes, which is exactly the
        // size payloadOf requires.
        return withoutCrc + crc32(withoutCrc).toInt().toLittleEndianU32()
    }

    /**
     * The low byte is written first, matching the little-endian read of the stored CRC in
     * payloadOf.
     */
    private fun Int.toLittleEndianU32(): ByteArray =
        byteArrayOf(
            (this and 0xff).toByte(),
            ((this ushr 8) and 0xff).toByte(),
            ((this ushr 16) and 0xff).toByte(),
            ((this ushr 24) and 0xff).toByte(),
        )

    /** CRC-32 as computed by java.util.zip.CRC32. */
    fun crc32(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): Long {
        val crc = CRC32()
        crc.update(data, offset, length)
        // The unsigned 32-bit value is returned in a Long, so callers compare it with stored CRCs
        // widened by masking with 0xffff_ffff.
        return crc.value
    }

    fun hasMagic(blob: ByteArray?): Boolean =
        blob != null && blob.size >= 4 && (0..3).all { blob[it] == MAGIC[it] }

    fun schemaOf(blob: ByteArray?): Int? {
        // A full header is required; the schema is the unsigned little-endian short at 4..6, so
        // bytes 02 00 give 2.
        if (blob == null || blob.size < HEADER_SIZE || !hasMagic(blob)) return null
        return (blob[4].toInt() and 0xff) or ((blob[5].toInt() and 0xff) shl 8)
    }

    /** Byte offset of the serial-number slot for a given blob version. */
    fun serialOffsetOf(blob: ByteArray?): Int =
        if (schemaOf(blob) == SCHEMA_V3) SN_OFFSET_V3 else SN_OFFSET

    /**
     * Reads the NUL-terminated serial from the sn[32] slot.
     * Returns null if missing, empty, or outside ASCII printable range 33..126.
     */
    fun serialOf(blob: ByteArray?): String? {
        // The offset is picked before the null check; a null blob makes schemaOf return null,
        // which yields SN_OFFSET.
        val offset = serialOffsetOf(blob)
        if (blob == null || blob.size < offset + SN_SIZE || !hasMagic(blob)) return null
        val raw = blob.copyOfRange(offset, offset + SN_SIZE)
        // With no NUL in the slot, all 32 bytes are taken as the serial.
        val nul = raw.indexOf(0.toByte()).let { if (it < 0) SN_SIZE else it }
        if (nul == 0) return null
        val nonEmpty = raw.copyOf(nul)
        // Any byte outside 33..126 rejects the whole serial rather than truncating it.
        if (nonEmpty.any { (it.toInt() and 0xff) !in 33..126 }) return null
        return String(nonEmpty, Charsets.US_ASCII)
    }

    /**
     * Returns the YAML payload of a calibration blob.
     *
     * The header's `yaml_size` field must describe the file exactly, and the
     * trailing CRC-32 covers header plus payload but not itself.
     */
    fun payloadOf(blob: ByteArray?): ByteArray? {
        if (blob == null || blob.size < HEADER_SIZE + 4 || !hasMagic(blob)) return null

        // yaml_size is masked into an unsigned Long, so a value at or above 2^31 stays positive
        // and the sums below cannot overflow.
        val yamlSize = ByteBuffer.wrap(blob, 8, 4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .int
            .toLong() and 0xffff_ffffL
        val payloadEnd = HEADER_SIZE.toLong() + yamlSize
        val expectedSize = payloadEnd + 4L
        // The size must match exactly: yaml_size 1000 requires a 1068-byte blob, and extra or
        // missing bytes return null.
        if (expectedSize != blob.size.toLong()) return null

        // Narrowing keeps the value, since payloadEnd now equals blob.size - 4.
        val crcOffset = payloadEnd.toInt()
        val storedCrc = ByteBuffer.wrap(blob, crcOffset, 4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .int
            .toLong() and 0xffff_ffffL
        // The CRC is computed over [0, crcOffset), which is the header plus the payload, the same
        // span buildKalibrV2 covers.
        val actualCrc = crc32(blob, 0, crcOffset)
        if (actualCrc != storedCrc) return null

        return blob.copyOfRange(HEADER_SIZE, crcOffset)
    }
}
