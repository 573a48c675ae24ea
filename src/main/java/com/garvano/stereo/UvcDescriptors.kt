/*
 * Walks a raw USB configuration descriptor blob and keeps only the class-specific descriptors that
 * sit inside a video-streaming interface. Each format descriptor opens a Format, and every frame
 * descriptor after it joins that format until the next format or interface descriptor.
 * preferredFormat then ranks the parsed formats by codec order for the build, and largestFrame
 * picks a resolution from the chosen one.
 */
package com.garvano.stereo

import com.garvano.stereo.engine.BuildConfig

/** Video formats and frames from the class-specific VideoStreaming descriptors (UVC 1.1/1.5). */
object UvcDescriptors {
    private const val DT_INTERFACE = 0x04
    private const val DT_CS_INTERFACE = 0x24
    private const val CC_VIDEO = 14
    private const val SC_VIDEOSTREAMING = 2

    private const val VS_FORMAT_UNCOMPRESSED = 0x04
    private const val VS_FRAME_UNCOMPRESSED = 0x05
    private const val VS_FORMAT_MJPEG = 0x06
    private const val VS_FRAME_MJPEG = 0x07
    private const val VS_FORMAT_FRAME_BASED = 0x10
    private const val VS_FRAME_FRAME_BASED = 0x11

    data class Frame(
        val index: Int,
        val width: Int,
        val height: Int,
        val defaultInterval100ns: Int,
        val fps: Double,
    )

    data class Format(val index: Int, val fourcc: String, val frames: List<Frame>)

    private class Builder(val index: Int, val fourcc: String) {
        val frames = ArrayList<Frame>()
        fun build() = Format(index, fourcc, frames.toList())
    }

    fun parseFormats(raw: ByteArray): List<Format> {
        val builders = ArrayList<Builder>()
        var current: Builder? = null
        var inVs = false
        var i = 0
        // Each descriptor begins with bLength and bDescriptorType. A length under 2 or one that
        // runs past the end stops the walk, and the formats found so far are returned.
        while (i + 2 <= raw.size) {
            val len = raw[i].toInt() and 0xff
            if (len < 2 || i + len > raw.size) break
            val type = raw[i + 1].toInt() and 0xff
            if (type == DT_INTERFACE && len >= 9) {
                // bInterfaceClass sits at offset 5 and bInterfaceSubClass at 6. Any new interface
                // clears current, so its frames cannot join the previous interface's format.
                inVs = (raw[i + 5].toInt() and 0xff) == CC_VIDEO && (raw[i + 6].toInt() and 0xff) == SC_VIDEOSTREAMING
                current = null
            } else if (type == DT_CS_INTERFACE && inVs && len >= 3) {
                when (raw[i + 2].toInt() and 0xff) {
                    VS_FORMAT_UNCOMPRESSED, VS_FORMAT_FRAME_BASED -> if (len >= 21) {
                        // bFormatIndex is at offset 3 and the format GUID starts at 5. The
                        // uncompressed and frame-based layouts share both offsets.
                        current = Builder(raw[i + 3].toInt() and 0xff, guidFourcc(raw, i + 5))
                            .also { builders += it }
                    }
                    VS_FORMAT_MJPEG -> if (len >= 4) {
                        current = Builder(raw[i + 3].toInt() and 0xff, "MJPG").also { builders += it }
                    }
                    // Uncompressed and MJPEG frames carry dwMaxVideoFrameBufferSize before the
                    // default interval; frame-based frames do not.
                    VS_FRAME_UNCOMPRESSED, VS_FRAME_MJPEG -> if (len >= 25) {
                        // A frame descriptor seen while no format is open is dropped.
                        current?.frames?.add(frame(raw, i, u32(raw, i + 21)))
                    }
                    VS_FRAME_FRAME_BASED -> if (len >= 21) {
                        current?.frames?.add(frame(raw, i, u32(raw, i + 17)))
                    }
                }
            }
            i += len
        }
        return builders.map { it.build() }
    }

    /**
     * The format to stream: with the frame-based build, H.265 first, then H.264, then MJPEG,
     * then anything else; formats without frames come last.
     */
    fun preferredFormat(formats: List<Format>): Format? {
        val order = if (BuildConfig.VIDEO_FORMAT == "frame_based") {
            listOf(setOf("H265", "HEVC"), setOf("H264", "AVC1"), setOf("MJPG"))
        } else {
            listOf(setOf("MJPG"), setOf("H265", "HEVC"), setOf("H264", "AVC1"))
        }
        return formats.sortedBy { f ->
            val rank = order.indexOfFirst { f.fourcc.uppercase() in it }.let { if (it < 0) order.size else it }
            if (f.frames.isEmpty()) rank + order.size + 1 else rank
        }.firstOrNull()
    }

    /** The frame with the largest pixel area. */
    fun largestFrame(fmt: Format): Frame? = fmt.frames.maxByOrNull { it.width.toLong() * it.height }

    /**
     * bFrameIndex is at offset 3, wWidth at 5 and wHeight at 7. A 333333 interval gives about 30.0
     * fps, and a zero interval gives 0 fps instead of dividing by zero.
     */
    private fun frame(raw: ByteArray, at: Int, interval: Long): Frame = Frame(
        index = raw[at + 3].toInt() and 0xff,
        width = u16(raw, at + 5),
        height = u16(raw, at + 7),
        defaultInterval100ns = interval.toInt(),
        fps = if (interval > 0) 10_000_000.0 / interval else 0.0,
    )

    /** The GUID's first four bytes as text, e.g. "H265", "YUY2", "NV12". */
    private fun guidFourcc(raw: ByteArray, at: Int): String =
        String(CharArray(4) { (raw[at + it].toInt() and 0xff).toChar() }).trimEnd('\u0000', ' ')

    private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)

    /**
     * The value is accumulated as a Long so a high byte of 0x80 or more does not turn it negative.
     */
    private fun u32(b: ByteArray, o: Int) = (0 until 4).fold(0L) { v, k -> v or ((b[o + k].toLong() and 0xff) shl (k * 8)) }
}
