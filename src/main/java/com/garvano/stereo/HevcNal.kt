package com.garvano.stereo

import java.io.ByteArrayOutputStream

/**
 * VPS+SPS+PPS extraction from an HEVC access unit, to feed as csd-0 when
 * configuring MediaCodec HEVC decode, plus IDR/CRA detection.
 */
object HevcNal {
    private const val VPS = 32
    private const val SPS = 33
    private const val PPS = 34

    /**
     * Walk Annex-B NALs of [au] and return the concatenated VPS+SPS+PPS bytes
     * (each with its original start-code) for csd-0, or null if any of the
     * three is missing from this access unit.
     */
    fun extractCsd(au: ByteArray): ByteArray? {
        val spans = LinkedHashMap<Int, Span>()
        var span: Span? = null
        forEachNal(au) { nalType, _, scStart ->
            // every new start code closes the span still being accumulated
            span?.let { if (it.end == -1) it.end = scStart }
            span = when (nalType) {
                // A repeated VPS/SPS/PPS overwrites its entry, so the last occurrence in the
                // access unit is used.
                VPS, SPS, PPS -> Span(scStart, -1).also { spans[nalType] = it }
                else -> null
            }
        }
        // close the span still open at end of AU
        span?.let { if (it.end == -1) it.end = au.size }
        if (!spans.containsKey(VPS) || !spans.containsKey(SPS) || !spans.containsKey(PPS)) return null
        val bos = ByteArrayOutputStream()
        // Output is always VPS, SPS, PPS in that order, whatever order they had in the access
        // unit.
        for (type in intArrayOf(VPS, SPS, PPS)) {
            val s = spans[type]!!
            bos.write(au, s.start, s.end - s.start)
        }
        return bos.toByteArray()
    }

    /** True if an IDR or CRA NAL is present. */
    fun hasIdr(au: ByteArray): Boolean {
        var found = false
        forEachNal(au) { nalType, _, _ ->
            // IDR_W_RADL=19, IDR_N_LP=20, CRA_NUT=21
            if (nalType == 19 || nalType == 20 || nalType == 21) found = true
        }
        return found
    }

    /** Walks every Annex-B NAL unit, calling [cb] with (nalType, nalByteOffset, startCodeOffset). */
    private fun forEachNal(au: ByteArray, cb: (nalType: Int, nalStart: Int, scStart: Int) -> Unit) {
        var i = 0
        val n = au.size
        while (i < n - 4) {
            val b1 = au[i].toInt(); val b2 = au[i + 1].toInt()
            // Matches a 3-byte (00 00 01) or 4-byte (00 00 00 01) start code; the bounds keep the
            // header byte after it inside the array.
            if ((b1 == 0 && b2 == 0) && (au[i + 2].toInt() == 1 || (au[i + 2].toInt() == 0 && i < n - 5 && au[i + 3].toInt() == 1))) {
                val scLen = if (au[i + 2].toInt() == 1) 3 else 4
                val nalByteOffset = i + scLen
                // The HEVC NAL type is bits 1..6 of the first header byte; e.g. 0x40 >> 1 = 32
                // (VPS), 0x42 gives 33 (SPS), 0x44 gives 34 (PPS).
                val nalType = (au[nalByteOffset].toInt() shr 1) and 0x3F
                cb(nalType, nalByteOffset, i)
                // Resumes past the NAL header byte, so the header is never rescanned as part of a
                // start code.
                i = nalByteOffset + 1
            } else {
                i++
            }
        }
    }

    private class Span(val start: Int, var end: Int)
}
