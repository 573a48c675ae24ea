// Stand-in for the stereo camera's sensor and encoder controls on extension unit 10 (a device):
// selector 7 exposure time ({MAX, MIN} in microseconds, with LEN, INFO, MIN, MAX, RES and DEF),
// selector 9 the average bitrate in Kbps (4 bytes) and RC_CONFIG frames (60 bytes: "RC", version 1,
// command, codec, rc_mode, flags, field mask, payload length, then type/length/value entries):
// GET_CAPABILITY, GET_CONFIG and SET_CONFIG, whose reply the next 60-byte GET_CUR returns.
package standin.camera

class EncoderControls {
    /** Exposure range {MAX, MIN} in microseconds. */
    @Volatile var exposureUs = listOf(10_000, 250)
        private set
    @Volatile var bitrateKbps = DEFAULT_KBPS
        private set
    @Volatile var gop = 30
        private set
    private var rcReply: ByteArray? = null

    @Synchronized fun get(request: Int, selector: Int, length: Int): ByteArray? = when (selector) {
        7 -> when (request) {
            GET_CUR -> pair(exposureUs[0], exposureUs[1])
            GET_MIN -> pair(MIN_US, MIN_US)
            GET_MAX -> pair(MAX_US, MAX_US)
            GET_RES -> pair(1, 1)
            GET_DEF -> pair(10_000, 250)
            GET_LEN -> byteArrayOf(8, 0)
            GET_INFO -> byteArrayOf(3)
            else -> null
        }
        9 -> when {
            request == GET_CUR && length == 4 -> le32(bitrateKbps)
            request == GET_CUR && length == 60 -> rcReply ?: config(2, 0)
            request == GET_LEN -> byteArrayOf(60, 0)
            request == GET_INFO -> byteArrayOf(3)
            else -> null
        }
        else -> null
    }

    @Synchronized fun set(selector: Int, d: ByteArray): Boolean {
        if (selector == 7) {
            if (d.size != 8) return false
            val max = u32(d, 0)
            val min = u32(d, 4)
            if (min < MIN_US || max > MAX_US || min > max) return false
            exposureUs = listOf(max, min)
            return true
        }
        if (selector != 9) return false
        if (d.size == 4) {
            if (u32(d, 0) !in MIN_KBPS..MAX_KBPS) return false
            bitrateKbps = u32(d, 0)
            return true
        }
        if (d.size != 60 || d[0] != 'R'.code.toByte() || d[1] != 'C'.code.toByte() || d[2].toInt() != 1) return false
        val fields = LinkedHashMap<Int, Int>()
        var pos = 16
        val end = 16 + minOf(u16(d, 14), 44)
        while (pos + 2 <= end) {
            val size = d[pos + 1].toInt() and 0xff
            if (size != 4 || pos + 2 + size > end) break
            fields[d[pos].toInt() and 0xff] = u32(d, pos + 2)
            pos += 2 + size
        }
        rcReply = when (d[3].toInt()) {
            GET_CAPABILITY -> frame(GET_CAPABILITY, 0, 0, listOf(
                0x30 to 0x02, 0x31 to 0x03, 0x32 to 1, 0x33 to MIN_KBPS, 0x34 to MAX_KBPS, 0x35 to DEFAULT_KBPS))
            GET_CONFIG -> config(GET_CONFIG, d[7].toInt())
            SET_CONFIG -> {
                val mask = u32(d, 8)
                val apply = fields.filterKeys { it in 1..32 && (mask ushr (it - 1)) and 1 != 0 }
                val ok = apply.all { (type, v) ->
                    when (type) { 0x01 -> v in MIN_KBPS..MAX_KBPS; 0x04 -> v in 1..300; else -> false }
                }
                if (ok) {
                    apply[0x01]?.let { bitrateKbps = it }
                    apply[0x04]?.let { gop = it }
                }
                frame(SET_CONFIG, d[7].toInt(), mask, listOf(0x7F to (if (ok) 0 else 1), 0x01 to bitrateKbps, 0x04 to gop))
            }
            else -> return false
        }
        return true
    }

    private fun config(command: Int, flags: Int) = frame(command, flags, 0, listOf(
        0x01 to bitrateKbps, 0x02 to bitrateKbps * 3 / 2, 0x04 to gop, 0x06 to 30, 0x07 to 30))

    private fun frame(command: Int, flags: Int, mask: Int, values: List<Pair<Int, Int>>) = ByteArray(60).also {
        it[0] = 'R'.code.toByte(); it[1] = 'C'.code.toByte(); it[2] = 1; it[3] = command.toByte()
        it[5] = CODEC_H265; it[6] = RC_CBR; it[7] = flags.toByte()
        VideoStream.put32(it, 8, mask)
        it[14] = (values.size * 6).toByte()
        values.forEachIndexed { k, (type, v) ->
            it[16 + 6 * k] = type.toByte(); it[17 + 6 * k] = 4; VideoStream.put32(it, 18 + 6 * k, v)
        }
    }

    private fun pair(a: Int, b: Int) = le32(a) + le32(b)
    private fun le32(v: Int) = ByteArray(4).also { VideoStream.put32(it, 0, v) }
    private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)
    private fun u32(b: ByteArray, o: Int) = VideoStream.u32(b, o)

    companion object {
        const val GET_CUR = 0x81
        const val GET_MIN = 0x82
        const val GET_MAX = 0x83
        const val GET_RES = 0x84
        const val GET_LEN = 0x85
        const val GET_INFO = 0x86
        const val GET_DEF = 0x87
        const val SET_CONFIG = 1
        const val GET_CONFIG = 2
        const val GET_CAPABILITY = 3
        const val MIN_US = 20
        const val MAX_US = 33_000
        const val MIN_KBPS = 2048
        const val MAX_KBPS = 20480
        const val DEFAULT_KBPS = 8192
        const val CODEC_H265: Byte = 1
        const val RC_CBR: Byte = 1
    }
}
