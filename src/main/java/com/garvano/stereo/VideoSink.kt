package com.garvano.stereo

import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter

/**
 * Writes one recording segment into its chunk directory:
 *
 *   video.h265     — raw HEVC Annex-B elementary stream (concatenation of AUs)
 *   frames.idx     — one line per AU: frame,host_ns,pts_raw,offset,len,frame_id,frame_pts_us,left_frame_id,right_frame_id,left_vpss_pts_us,right_vpss_pts_us,left_exposure_us,right_exposure_us
 *
 *  • Drops AUs until the first IRAP (IDR/CRA/BLA), prepends VPS/SPS/PPS before it
 *    when it carries none.
 *  • Unwraps the 32-bit PTS and checks it against host time through an anchor.
 *  • Parses the per-picture frame_id from the frame user data and looks up its
 *    trigger time.
 *
 * @param frameBase Starting value of the `frame` column, so frame numbers can
 *   continue across segments.
 */
class VideoSink(
    chunkDir: File,
    private val frameBase: Long = 0L,
    // seedParamSets: param sets to prepend when the first written AU carries none.
    seedParamSets: ByteArray? = null,
    // seedLastRawPts / seedPtsWrapBase / seedPtsAnchor: PTS state carried from
    // the previous clip (via ptsUnwrapState / ptsAnchor) so the unwrap and the
    // anchor continue across the split.
    seedLastRawPts: Long = -1,
    seedPtsWrapBase: Long = 0,
    seedPtsAnchor: Pair<Long, Long> = -1L to -1L,
    // triggers: resolves a frame id to its trigger timestamp, -1 if none
    private val triggers: FrameTriggerIndex? = null
) {
    /**
     * Creating the sink truncates any existing video.h265 and frames.idx in chunkDir.
     */
    private val videoFile = File(chunkDir, "video.h265")
    private val idxFile = File(chunkDir, "frames.idx")

    private val video = BufferedOutputStream(FileOutputStream(videoFile), 65536)
    /**
     * The header goes out at construction, so a sink closed before any frame is written still
     * leaves a header-only index.
     */
    private val idx = BufferedWriter(FileWriter(idxFile)).also {
        it.write(IDX_HEADER); it.write("\n")
    }

    var framesWritten = 0L
        private set
    var bytesWritten = 0L
        private set
    var framesDroppedPreKey = 0L
        private set

    /** PTS / host-time range written so far. */
    var firstPtsRaw = -1L; private set
    var lastPtsRaw = -1L; private set
    var firstHostNanos = -1L; private set
    var lastHostNanos = -1L; private set

    /** Frames whose frame_id was parsed. */
    var framesWithFrameId = 0L; private set
    /** Frames matched to a trigger. */
    var framesWithTrigger = 0L; private set
    /** Frames whose left frame_id differs from the right one. */
    var stereoFrameIdMismatches = 0L; private set
    // Param sets seeded by the caller or taken from the first AU carrying them;
    // prepended to the first written AU when it has none of its own.
    var paramSets: ByteArray? = seedParamSets
        private set
    private var sawKeyframe = false
    var openedOnKeyframe = false
        private set

    // PTS-wrap unwrap: the raw PTS is a 32-bit counter; unwrap it into a
    // monotonic 64-bit value.
    private var lastRawPts = seedLastRawPts
    private var ptsWrapBase = seedPtsWrapBase

    // Sanity-guard the PTS anchor. If the unwrapped PTS and the value predicted
    // from host_ns diverge by PTS_SANITY_US or more, reject the sample rather
    // than write it to frames.idx.
    private var anchorPts = seedPtsAnchor.first
    private var anchorHostNanos = seedPtsAnchor.second
    var ptsRejected = 0L
        private set

    /** Unwrap state to seed the next clip (previous rawPts + wrap offset). */
    val ptsUnwrapState: Pair<Long, Long> get() = lastRawPts to ptsWrapBase

    /** PTS / host-time anchor to seed the next clip so its anchor isn't re-taken. */
    val ptsAnchor: Pair<Long, Long> get() = anchorPts to anchorHostNanos

    /**
     * Writes one AU. AUs before the first IRAP are dropped; the param sets are
     * prepended to the first AU so the decoder has them before the first slice.
     * @param pictureMeta the frame user data when the caller already parsed it;
     *   null → parse here.
     */
    @Synchronized
    fun writeFrame(au: ByteArray, hostNanos: Long, ptsRaw: Long = -1L, hasPts: Boolean = false,
                   pictureMeta: FrameUserData.Meta? = null) {
        if (!sawKeyframe) {
            // Dropped AUs write nothing and leave framesWritten unchanged, so the frame column
            // starts at frameBase on the first IRAP. An empty AU has no NAL, so it is always
            // dropped here.
            if (!isIrap(au)) { framesDroppedPreKey++; return }
            sawKeyframe = true
            openedOnKeyframe = true
        }

        // Param sets are prepended only to the first written AU. Later AUs without them are
        // written as they are.
        val prepend = (framesWritten == 0L) && !hasParamSets(au)
        val out: ByteArray? = if (prepend) paramSets else null

        // Cache param sets from the first AU that carries them.
        if (paramSets == null) paramSets = extractParamSets(au)
        // Offset is taken before the prepended bytes, so offset+len in frames.idx spans the param
        // sets too.
        val offset = bytesWritten
        if (out != null) { video.write(out) }
        video.write(au)

        // Example: a 40-byte param-set block before a 1000-byte AU gives len 1040, and the next
        // AU's offset is 1040 further on.
        val len = au.size + (out?.size ?: 0)
        // Dropped pre-key AUs never set the host-time range.
        if (firstHostNanos < 0) firstHostNanos = hostNanos

        var pts = -1L
        if (hasPts) {
            // Detect a wrap: a big backward jump means the 32-bit PTS rolled over.
            // Re-base instead of writing a huge negative delta.
            val newBase = if (lastRawPts >= 0 && ptsRaw < lastRawPts - 0x80000000L) ptsWrapBase + 0x1_0000_0000L
            else ptsWrapBase
            // Example: lastRawPts 0xFFFFFF00 and ptsRaw 0x100. 0x100 is below 0xFFFFFF00 −
            // 0x80000000, so the base grows by 2^32 and candidate is 0x100000100.
            val candidate = ptsRaw + newBase
            // Reject a sample whose PTS drifts from the anchor-predicted value
            // by PTS_SANITY_US or more.
            val reject = anchorPts >= 0 && run {
                // Host nanoseconds become microseconds. Example: anchor 1,000,000 µs and 2 s of
                // host time give 3,000,000. A candidate of 64,000,000 then drifts 61 s and is
                // rejected.
                val expected = anchorPts + ((hostNanos - anchorHostNanos) / 1000L)
                val drift = candidate - expected
                drift >= PTS_SANITY_US || drift <= -PTS_SANITY_US
            }
            if (reject) {
                ptsRejected++
            } else {
                // Unwrap state advances only on accepted samples, so a rejected outlier cannot
                // shift the wrap base. Its row keeps pts -1.
                ptsWrapBase = newBase; lastRawPts = ptsRaw
                // The first accepted sample becomes the anchor and is never re-taken. Seeding
                // carries it into the next clip.
                if (anchorPts < 0) { anchorPts = candidate; anchorHostNanos = hostNanos }
                pts = candidate
                if (firstPtsRaw < 0) firstPtsRaw = pts
                lastPtsRaw = pts
            }
        }
        lastHostNanos = hostNanos

        // Per-picture frame_id and its trigger time. Share the caller's meta
        // when present; parse locally otherwise.
        val meta = pictureMeta ?: FrameUserData.parse(au)
        val frameIdStr: String
        val triggerNsStr: String
        if (meta != null) {
            framesWithFrameId++
            frameIdStr = meta.frameId.toString()
            if (meta.leftFrameId != meta.rightFrameId) stereoFrameIdMismatches++
            val trigNs = triggers?.get(meta.frameId) ?: -1L
            if (trigNs != -1L) framesWithTrigger++
            triggerNsStr = trigNs.toString()
        } else { frameIdStr = "-1"; triggerNsStr = "-1" }

        // -1 marks a field that is not available for this frame.

        idx.write("${frameBase + framesWritten},$hostNanos,$pts,$offset,$len,${frameIdStr},${triggerNsStr},${meta?.leftFrameId ?: -1L},${meta?.rightFrameId ?: -1L},${meta?.leftVpssPtsUs ?: -1L},${meta?.rightVpssPtsUs ?: -1L},${meta?.leftExposureUs ?: -1L},${meta?.rightExposureUs ?: -1L}\n")
        // The frame column is numbered before this increment, so it runs frameBase, frameBase+1,
        // and so on.
        framesWritten++
        bytesWritten += len.toLong()
    }

    @Synchronized fun close() {
        // Each stream is flushed and closed on its own, so a failed flush still closes the file and
        // a failure on the video file still lets the index be flushed.
        try { video.flush() } catch (_: Throwable) {}
        try { video.close() } catch (_: Throwable) {}
        try { idx.flush() } catch (_: Throwable) {}
        try { idx.close() } catch (_: Throwable) {}
    }

    val path: String get() = videoFile.absolutePath

    companion object {
        const val IDX_HEADER = "frame,host_ns,pts_raw,offset,len,frame_id,frame_pts_us,left_frame_id,right_frame_id,left_vpss_pts_us,right_vpss_pts_us,left_exposure_us,right_exposure_us"
        const val PTS_SANITY_US = 60_000_000L  // 60 s

        // Walk NAL units in an Annex-B AU, invoking visit(naluType, hdrStart,
        // nextStart) per unit where [hdrStart,nextStart) is the NAL incl. its
        // 3/4-byte start code. visit returns true to stop early. Returns true
        // if visit stopped the walk.
        private inline fun scanNals(au: ByteArray, visit: (t: Int, hdrStart: Int, nextStart: Int) -> Boolean): Boolean {
            val n = au.size; var i = 0
            while (i + 3 < n) {
                if (au[i] == 0.toByte() && au[i + 1] == 0.toByte()
                    && (au[i + 2] == 1.toByte() || (au[i + 2] == 0.toByte() && au[i + 3] == 1.toByte()))
                ) {
                    val hdr = if (au[i + 2] == 1.toByte()) i + 3 else i + 4
                    // A start code at the very end with no header byte ends the walk.
                    if (hdr >= n) return false
                    // The HEVC NAL type is bits 1..6 of the first header byte.
                    val t = (au[hdr].toInt() shr 1) and 0x3F
                    var j = hdr + 1
                    while (j + 3 < n) {
                        if (au[j] == 0.toByte() && au[j + 1] == 0.toByte()
                            && (au[j + 2] == 1.toByte()
                                || (au[j + 2] == 0.toByte() && j + 3 < n && au[j + 3] == 1.toByte()))
                        ) break
                        j++
                    }
                    // With no further start code, the NAL runs to the end of the AU.
                    val end = if (j + 3 >= n) n else j
                    if (visit(t, i, end)) return true
                    i = end
                } else i++
            }
            return false
        }

        // IRAP = NAL types 16..21 (BLA, IDR, CRA)
        fun isIrap(au: ByteArray): Boolean {
            return scanNals(au) { t, _, _ -> t in 16..21 }
        }

        // Contains VPS(32)/SPS(33)/PPS(34) NAL units
        fun hasParamSets(au: ByteArray): Boolean {
            return scanNals(au) { t, _, _ -> t in 32..34 }
        }

        /** Extract contiguous VPS/SPS/PPS units (with Annex-B start codes) from an AU. */
        fun extractParamSets(au: ByteArray): ByteArray? {
            var start = -1; var end = -1
            scanNals(au) { t, hdrStart, nextStart ->
                if (t in 32..34) { if (start < 0) start = hdrStart; end = nextStart }
                false
            }
            // The range spans from the first to the last param-set NAL, including any other NALs
            // between them.
            return if (start >= 0 && end > start) au.copyOfRange(start, end) else null
        }
    }
}
