package com.garvano.stereo

/** One HEVC decoder as MediaCodecList reports it; the flags are null where Android does not say. */
data class PreviewDecoderCandidate(
    val name: String,
    val sizeSupported: Boolean?,
    val hardwareAccelerated: Boolean?,
    val softwareOnly: Boolean?,
    val vendor: Boolean?,
)

object PreviewDecoderSelector {
    /**
     * Hardware decoders that support the size first, software-only ones last, the rest in
     * between; the given order is kept within each group.
     */
    fun ordered(candidates: List<PreviewDecoderCandidate>): List<PreviewDecoderCandidate> =
        candidates.sortedBy { rank(it) }

    private fun rank(c: PreviewDecoderCandidate): Int = when {
        c.softwareOnly == true -> 2
        c.hardwareAccelerated == true && c.sizeSupported == true -> 0
        else -> 1
    }
}
