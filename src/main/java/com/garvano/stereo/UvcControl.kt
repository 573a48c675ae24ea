package com.garvano.stereo

/** UVC 1.1 VideoStreaming probe/commit control (34 bytes, little endian). */
object UvcControl {
    private const val PROBE_LEN = 34

    /** bmHint = 1 (keep dwFrameInterval), bFormatIndex, bFrameIndex, dwFrameInterval; the rest zero. */
    fun buildProbe(fmtIndex: Int, frameIndex: Int, interval100ns: Int): ByteArray =
        ByteArray(PROBE_LEN).also {
            it[0] = 1
            it[2] = fmtIndex.toByte()
            it[3] = frameIndex.toByte()
            it[4] = interval100ns.toByte()
            it[5] = (interval100ns ushr 8).toByte()
            it[6] = (interval100ns ushr 16).toByte()
            it[7] = (interval100ns ushr 24).toByte()
        }

    /** dwMaxVideoFrameSize (offset 18). */
    fun parseMaxVideoFrameSize(probe: ByteArray): Int = u32(probe, 18)

    /** dwMaxPayloadTransferSize (offset 22). */
    fun parseMaxPayloadTransferSize(probe: ByteArray): Int = u32(probe, 22)

    /** dwClockFrequency (offset 26, UVC 1.1); 0 when the reply is shorter. */
    fun parseClockFrequency(probe: ByteArray): Int = u32(probe, 26)

    private fun u32(b: ByteArray, o: Int): Int {
        if (b.size < o + 4) return 0
        return (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8) or
            ((b[o + 2].toInt() and 0xff) shl 16) or ((b[o + 3].toInt() and 0xff) shl 24)
    }
}
