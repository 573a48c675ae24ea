package com.garvano.stereo

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.Surface

/**
 * Live on-screen preview: decodes the H.265 access units that are being muxed
 * and renders them onto [surface].
 *
 * While `RecorderState.previewDropPFrames` is set, P-frames go through
 * [PreviewFramePacer] (its interval is re-read live each frame), while every
 * IRAP (key) frame is always passed to the decoder. With the switch off, every
 * frame is fed and the render pacer decides which decoded frames are shown.
 */
class HevcPreview(
    val surface: Surface,
    private val width: Int,
    private val height: Int,
    private val ctx: Context? = null,
) {
    private var codec: MediaCodec? = null
    private var decoderName = "?"
    @Volatile private var ok = false

    /** When this preview was created — runtime reports measure from here. */
    private val startedAtMs = SystemClock.elapsedRealtime()

    /** The publisher-gate pacer — decides which P-frames reach the decoder. */
    private val framePacer = PreviewFramePacer(
        intervalNs = { RecorderState.previewIntervalNs() },
    )
    /** Decides which decoded frames are rendered while P-frame dropping is off. */
    private val renderPacer = PreviewFramePacer(
        intervalNs = { RecorderState.previewIntervalNs() },
    )
    private var reportedFirstRender = false

    // -- Runtime instrumentation. Window counters reset on every 1 s report;
    //    *Total ones never reset. --
    /** Decoder negotiation facts (only API 29+ reports hardware acceleration). */
    private var hwAccel: Boolean? = null
    private var candidatesDesc: List<String> = emptyList()
    private var failuresDesc: List<String> = emptyList()

    /** This 1 s window — all cleared by maybeReportStats. */
    private var arrivals = 0L        // access units received off the wire
    private var fed = 0L
    private var rendered = 0L
    private var inputTimeouts = 0L
    private var resyncSkippedTotal = 0L // inter frames skipped while waiting for an IRAP
    private var behindResyncs = 0L   // busy-input → flush re-aims at late frames
    private var pacerDropped = 0L    // dropped by the publisher-gate pacer, this window
    private var bytesWindow = 0L
    /** Lifetime totals for the run report. */
    private var arrivalsTotal = 0L
    private var fedTotal = 0L
    private var renderedTotal = 0L
    private var pacerDroppedTotal = 0L
    private var inputBusyTotal = 0L  // P frames skipped because input was busy
    private var renderSkippedTotal = 0L
    private var bytesTotal = 0L
    private var codecErrors = 0L
    private var lastError: String? = null
    private var firstRenderAtMs = 0L
    /** Queue→render latency samples (ms, at most 600 kept). */
    private val latencyMs = ArrayList<Long>(600)
    /** Has an IRAP reached the decoder since start or the last flush? */
    private var sawKeyframe = false
    private var lagReported = false

    /** Start of the current 1 s stats window. */
    private var windowStart = 0L

    fun start() {
        val candidates = hevcDecoderCandidates(width, height)
        candidatesDesc = candidates.map { describe(it) }
        Telemetry.info("preview.starting", deviceData() + mapOf(
            "surface_valid" to surface.isValid,
            "decoder_candidates" to candidates.joinToString(" | ", transform = { describe(it) }),
            "decoder_candidate_count" to candidates.size,
        ))
        try {
            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height)
            val failures = mutableListOf<String>()
            var decoder: MediaCodec? = null
            for (candidate in PreviewDecoderSelector.ordered(candidates)) {
                // This local shadows the codec property, so a candidate that fails is released
                // without touching the property.
                var codec: MediaCodec? = null
                try {
                    codec = MediaCodec.createByCodecName(candidate.name)
                    codec.configure(fmt, surface, null, 0)
                    codec.start()
                    decoder = codec
                    decoderName = candidate.name
                    hwAccel = candidate.hardwareAccelerated
                    break
                } catch (t: Throwable) {
                    failures += "${candidate.name}:${t.javaClass.simpleName}:${t.message}"
                    // A failed candidate is released before the next one configures the same
                    // surface.
                    try { codec?.release() } catch (ignored: Throwable) {}
                }
            }
            failuresDesc = failures.toList()
            // This assigns the property, because the loop-local codec is out of scope here. An
            // empty candidate list also lands here and ends in the catch.
            codec = decoder ?: throw IllegalArgumentException(
                "No HEVC decoder accepted ${width}x$height; ${failures.joinToString(" | ")}",
            )
            // ok is set before the codecInfo lookup, so a failure there keeps the preview running
            // under the candidate's name.
            ok = true
            // Prefer the running codec's own name and, where Android exposes it
            // (API 29+), its hardware-acceleration flag.
            try {
                codec!!.codecInfo.let {
                    decoderName = it.name
                    // isHardwareAccelerated exists only from API 29 (Q). Below that, the
                    // candidate's value is kept.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) hwAccel = it.isHardwareAccelerated
                }
            } catch (t: Throwable) { }
            windowStart = SystemClock.elapsedRealtime()
            Log.i(TAG, "preview decoder=$decoderName hw=$hwAccel ${width}x$height")
            Telemetry.info("preview.decoder", deviceData() + mapOf(
                "decoder" to decoderName,
                "hardware_accelerated" to hwAccel,
                "software_suspected" to (decoderName.startsWith("c2.android") ||
                    decoderName.startsWith("OMX.google")),
                "fallback_attempts" to failures.joinToString(" | "),
                "surface_valid" to surface.isValid,
            ))
        } catch (t: Throwable) {
            // Preview is best-effort: report the failure and stay disabled.
            Log.w(TAG, "preview decoder unavailable: $t")
            ok = false
            Telemetry.warn("preview.decoder_unavailable", deviceData() + mapOf(
                "surface_valid" to surface.isValid,
                "error_class" to t.javaClass.name,
                "error" to (t.message ?: t.javaClass.simpleName),
                "decoder_candidates" to candidates.joinToString(" | ", transform = { describe(it) }),
            ))
            Telemetry.exception("preview.start", t)
        }
    }

    /** Feeds one muxed access unit (Annex-B). Drops on a full input queue. */
    fun feed(au: ByteArray, hostNanos: Long) {
        val c = codec ?: return
        if (!ok) return
        try {
            // flags=1 = BUFFER_FLAG_KEY_FRAME on the input buffer for IRAPs.
            val isKey = isIrap(au)
            val keyFlag = if (isKey) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            // This is counted before the keyframe gate and the pacer, so arrivals includes frames
            // that are later skipped.
            arrivals++            // every access unit off the wire, before any policy
            arrivalsTotal++
            bytesWindow += au.size
            bytesTotal += au.size
            // Skip inter frames until an IRAP arrives. sawKeyframe is cleared
            // again after a behind-resync flush, so this can repeat.
            if (!sawKeyframe) {
                if (!isKey) {
                    resyncSkippedTotal++
                    drainOutputs(c)
                    maybeReportStats()
                    return
                }
                sawKeyframe = true
                Telemetry.info("preview.first_keyframe", deviceData() + mapOf(
                    "decoder" to decoderName,
                    "access_unit_bytes" to au.size,
                    "nal_types" to nalTypes(au).joinToString(","),
                    "surface_valid" to surface.isValid,
                ))
            }
            // Publisher-gate pacing: IRAPs always pass; P-frames are rate-limited
            // by the pacer.
            val dropPFrames = RecorderState.previewDropPFrames
            // && short-circuits, so the pacer sees no frames while dropping is off and its state
            // only advances when it is on.
            if (dropPFrames &&
                !framePacer.shouldAccept(hostNanos, isKey)
            ) {
                pacerDropped++
                pacerDroppedTotal++
                drainOutputs(c)      // keep the output buffers moving regardless
                maybeReportStats()
                return
            }
            // fed counts frames offered to the decoder, including ones then dropped because no
            // input buffer was free.
            fed++
            fedTotal++
            // IRAPs wait up to 8 ms for an input buffer; P-frames wait 4 ms when
            // dropping is off, otherwise not at all.
            val inputTimeoutUs = when {
                // Values are microseconds: 8_000 is 8 ms.
                isKey -> 8_000L
                !dropPFrames -> 4_000L
                else -> 0L
            }
            val idx = c.dequeueInputBuffer(inputTimeoutUs)
            if (idx < 0) {
                if (dropPFrames) {
                    inputTimeouts++  // input busy: a dropped preview frame (harmless)
                    inputBusyTotal++
                    drainOutputs(c)
                    maybeReportStats()
                    return
                }
                // Input busy with dropping off: the decoder is behind. Flush and
                // restart at the next IRAP.
                inputTimeouts++
                inputBusyTotal++
                behindResyncs++
                runCatching { c.flush() }
                // The flush dropped any queued reference frames, so inter frames must be skipped
                // again until the next IRAP. That also sends preview.first_keyframe again.
                sawKeyframe = false
                drainOutputs(c)
                maybeReportStats()
                return
            }
            val ib = c.getInputBuffer(idx)
            ib?.clear()
            // If the access unit exceeds the buffer's capacity, put throws
            // BufferOverflowException. The catch below then disables the preview.
            ib?.put(au)
            // The host timestamp becomes the presentation time in microseconds. For example,
            // 1_234_567_890 ns becomes 1_234_567 us. drainOutputs reads it back, so latency is
            // only meaningful if hostNanos is on the elapsedRealtimeNanos clock.
            c.queueInputBuffer(idx, 0, au.size, hostNanos / 1000, keyFlag)
            drainOutputs(c)
            maybeReportStats()
        } catch (t: Throwable) {
            codecErrors++
            lastError = "${t.javaClass.simpleName}: ${t.message}"
            // Any codec error disables the preview until it is started again.
            Log.w(TAG, "preview feed failed (disabling): $t")
            ok = false
            Telemetry.warn("preview.feed_failed", deviceData() + mapOf(
                "decoder" to decoderName,
                "surface_valid" to surface.isValid,
                "saw_keyframe" to sawKeyframe,
                "error_class" to t.javaClass.name,
                "error" to (t.message ?: t.javaClass.simpleName),
            ))
            Telemetry.exception("preview.feed", t)
        }
    }

    /**
     * Drains whatever has been decoded. With P-frame dropping on, every output
     * is rendered; otherwise the render pacer decides which ones are shown.
     */
    private fun drainOutputs(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            // A zero timeout never blocks. Any negative code ends this drain, including a format
            // or buffers change. Remaining outputs are picked up on the next feed.
            val idx = c.dequeueOutputBuffer(info, 0)
            when {
                idx >= 0 -> {
                    // With dropping on, pacing already happened at input, so every decoded frame
                    // is shown.
                    val render = RecorderState.previewDropPFrames ||
                        renderPacer.shouldAccept(info.presentationTimeUs * 1_000L, true)
                    // Release returns the preview codec's output buffer, rendering
                    // it onto the Surface when requested.
                    c.releaseOutputBuffer(idx, render)
                    if (render) {
                        rendered++
                        renderedTotal++
                        if (firstRenderAtMs == 0L) firstRenderAtMs = SystemClock.elapsedRealtime()
                        // Latency = now minus the access unit's host timestamp.
                        // Bounded, sanity-checked.
                        val measuredLatencyMs = (SystemClock.elapsedRealtimeNanos() / 1000 -
                            info.presentationTimeUs) / 1000
                        if (measuredLatencyMs in 0..60_000L && latencyMs.size < 600) {
                            latencyMs.add(measuredLatencyMs)
                        }
                        // This is reported once per instance, unlike first_keyframe.
                        if (!reportedFirstRender) {
                            reportedFirstRender = true
                            Telemetry.info("preview.first_render", deviceData() + mapOf(
                                "decoder" to decoderName,
                                "surface_valid" to surface.isValid,
                                "presentation_time_us" to info.presentationTimeUs,
                            ))
                        }
                    } else {
                        renderSkippedTotal++
                    }
                }
                else -> return  // no output buffer ready
            }
        }
    }

    /** True if the Annex-B access unit contains an HEVC IRAP NAL unit (types 16–21). */
    private fun isIrap(au: ByteArray): Boolean {
        var i = 0
        val n = au.size
        while (i + 3 < n) {
            val sc3 = au[i].toInt() == 0 && au[i + 1].toInt() == 0 && au[i + 2].toInt() == 1
            // A four-byte start code needs i + 4 < n, so its header byte exists. A three-byte
            // match at i + 3 < n always has one. A start code in the last bytes with no header
            // byte is never read.
            val sc4 = i + 4 < n && au[i].toInt() == 0 && au[i + 1].toInt() == 0 &&
                au[i + 2].toInt() == 0 && au[i + 3].toInt() == 1
            if (sc3 || sc4) {
                val hdr = i + (if (sc4) 4 else 3)
                if (hdr < n) {
                    // The HEVC NAL type is the six bits after the forbidden bit. For example,
                    // header byte 0x26 shifts to 0x13, which is 19 (IDR). The mask also drops the
                    // sign extension from toInt() on negative bytes.
                    val nalType = (au[hdr].toInt() shr 1) and 0x3F
                    if (nalType in 16..21) return true  // BLA..CRA (incl. IDR)
                }
                // Scanning resumes at the header byte rather than i + 1. This stops the zeros of a
                // four-byte start code from also matching as a three-byte one.
                i = hdr
            } else {
                i++
            }
        }
        return false
    }

    private fun nalTypes(au: ByteArray): Set<Int> {
        // A linked set removes repeated types and keeps them in first-seen order for the telemetry
        // string.
        val out = linkedSetOf<Int>()
        var i = 0
        while (i + 3 < au.size) {
            val sc3 = au[i].toInt() == 0 && au[i + 1].toInt() == 0 && au[i + 2].toInt() == 1
            val sc4 = i + 4 < au.size && au[i].toInt() == 0 && au[i + 1].toInt() == 0 &&
                au[i + 2].toInt() == 0 && au[i + 3].toInt() == 1
            if (sc3 || sc4) {
                val hdr = i + (if (sc4) 4 else 3)
                if (hdr < au.size) out += (au[hdr].toInt() shr 1) and 0x3F
                i = hdr
            } else {
                i++
            }
        }
        return out
    }

    /** Device identity and stream size attached to every telemetry event. */
    private fun deviceData(): Map<String, Any?> = mapOf(
        "device_manufacturer" to Build.MANUFACTURER,
        "device_brand" to Build.BRAND,
        "device_model" to Build.MODEL,
        "device_name" to Build.DEVICE,
        "android_sdk" to Build.VERSION.SDK_INT,
        "width" to width,
        "height" to height,
    )

    private fun maybeReportStats() {
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - windowStart
        // Windows shorter than 1 s are not reported, and the counters keep accumulating.
        if (elapsed < 1000) return
        // Example: 45 frames fed over 1_500 ms gives 30.0 fps.
        val feedFps = fed * 1000.0 / elapsed
        val renderFps = rendered * 1000.0 / elapsed
        Telemetry.breadcrumb(
            "preview feed=${feedFps.toInt()} render=${renderFps.toInt()} " +
                "dropped=$inputTimeouts dec=$decoderName",
            "preview",
        )
        // Lag = the realised (rendered) frame rate falls below the floor while
        // the feed is above it; input drops alone don't count.
        if (renderFps < LAG_FLOOR_FPS &&
            feedFps > LAG_FLOOR_FPS) {
            // The warning latches until render reaches the floor again. If the feed also falls to
            // the floor or below, neither branch runs and the latch is kept.
            if (!lagReported) {
                lagReported = true
                Telemetry.warn("preview.lag", mapOf(
                    "device_model" to Build.MODEL,
                    "decoder" to decoderName,
                    "hardware_accelerated" to hwAccel,
                    "software_suspected" to (decoderName.startsWith("c2.android") ||
                        decoderName.startsWith("OMX.google")),
                    "feed_fps" to round1(feedFps),
                    "render_fps" to round1(renderFps),
                    "input_dropped_per_s" to inputTimeouts,
                    "width" to width,
                    "height" to height,
                    "thermal" to (ctx?.let { Resources.thermalStatus(it) } ?: -1),
                ))
                Log.w(TAG, "PREVIEW LAG: render ${round1(renderFps)}fps vs feed ${round1(feedFps)}fps, dec=$decoderName hw=$hwAccel")
            }
        } else if (renderFps >= LAG_FLOOR_FPS) {
            lagReported = false
        }
        // The snapshot is taken before the window counters are cleared, so it reports the window
        // just ended.
        RecorderState.previewDiag = snapshotDiag(elapsed, feedFps, renderFps)
        fed = 0; rendered = 0; inputTimeouts = 0; arrivals = 0; pacerDropped = 0; bytesWindow = 0
        windowStart = now
    }

    /** Runtime snapshot published to RecorderState on every 1 s report. */
    private fun snapshotDiag(windowMs: Long, feedFps: Double, renderFps: Double): Map<String, Any?> {
        // A copy is sorted, so the stored samples keep their arrival order.
        val sortedLat = latencyMs.sorted()
        fun pct(p: Int): Long? = if (sortedLat.isEmpty()) null
            else sortedLat[((sortedLat.size * p) / 100).coerceAtMost(sortedLat.size - 1)]
        fun avg(v: List<Long>): Double? = if (v.isEmpty()) null else round1(v.sum().toDouble() / v.size)
        return mapOf(
            "decoder" to mapOf(
                "name" to decoderName,
                "hardware_accelerated" to hwAccel,
                "software_suspected" to (decoderName.startsWith("c2.android") || decoderName.startsWith("OMX.google")),
                "candidates" to candidatesDesc,
                "fallback_failures" to failuresDesc,
                "ok" to ok,
            ),
            "stream" to mapOf(
                "width" to width,
                "height" to height,
                "arrivals_per_s" to round1(arrivals * 1000.0 / windowMs),
                "input_kbps" to round1(bytesWindow * 8.0 / windowMs),
                "bytes_total" to bytesTotal,
                "access_units_total" to arrivalsTotal,
            ),
            "decode" to mapOf(
                "fed_per_s" to round1(feedFps),
                "rendered_per_s" to round1(renderFps),
                "fed_total" to fedTotal,
                "rendered_total" to renderedTotal,
                "pacer_dropped_per_s" to pacerDropped,
                "pacer_dropped_total" to pacerDroppedTotal,
                "p_frames_dropped_busy_total" to inputBusyTotal,
                "resync_skipped_total" to resyncSkippedTotal,
                "decoder_behind_resyncs" to behindResyncs,
                "render_skipped_total" to renderSkippedTotal,
                "drop_p_frames" to RecorderState.previewDropPFrames,
                "codec_errors" to codecErrors,
                "last_error" to lastError,
                "latency_ms_avg" to avg(sortedLat),
                "latency_ms_p95" to pct(95),
            ),
            "render" to mapOf(
                "pacer_cap_fps" to RecorderState.previewFpsCap,
                "first_render_ms" to if (firstRenderAtMs == 0L) null else firstRenderAtMs - startedAtMs,
                "uptime_ms" to SystemClock.elapsedRealtime() - startedAtMs,
            ),
            "context" to deviceData(),
        )
    }

    fun stop() {
        // Each call is guarded separately, so release still runs if stop throws. A second stop()
        // finds codec null and does nothing.
        try { codec?.stop() } catch (_: Throwable) {}
        try { codec?.release() } catch (_: Throwable) {}
        codec = null
        ok = false
    }

    companion object {
        private const val TAG = "HevcPreview"
        /** Below this realised rate (with a healthy feed) the preview is lagging. */
        private const val LAG_FLOOR_FPS = 20.0
        private const val PREVIEW_FPS = 5L
        /** Live-preview frame interval (1/PREVIEW_FPS s, integer ns). */
        private const val PREVIEW_FRAME_INTERVAL_NS = 200_000_000L
        /**
         * Example: 29.96 becomes 299.6, rounds to 300 and gives 30.0.
         */
        private fun round1(x: Double): Double = Math.round(x * 10) / 10.0

        private fun describe(candidate: PreviewDecoderCandidate): String =
            "${candidate.name}" +
                "[size=${candidate.sizeSupported}," +
                "hw=${candidate.hardwareAccelerated},sw=${candidate.softwareOnly}," +
                "vendor=${candidate.vendor}]"

        /** Lists every HEVC decoder with its support for the requested size and,
         *  on API 29+, its hardware/software/vendor flags. Empty on failure. */
        private fun hevcDecoderCandidates(
            width: Int,
            height: Int,
        ): List<PreviewDecoderCandidate> = runCatching {
            // ALL_CODECS also lists decoders that REGULAR_CODECS leaves out. Any failure here
            // yields an empty list, and start() then reports no decoder.
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
                .asSequence()
                .filter { codec ->
                    !codec.isEncoder &&
                        codec.supportedTypes.any {
                            // MIME types are matched case-insensitively.
                            it.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, ignoreCase = true)
                        }
                }
                .map { codec ->
                    val videoCaps = runCatching {
                        // This is guarded per codec, so one codec failing to report capabilities
                        // does not empty the whole list.
                        codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC)
                            .videoCapabilities
                    }.getOrNull()
                    PreviewDecoderCandidate(
                        name = codec.name,
                        sizeSupported = runCatching {
                            videoCaps?.isSizeSupported(width, height)
                        }.getOrNull(),
                        hardwareAccelerated =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                codec.isHardwareAccelerated else null,
                        softwareOnly =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                codec.isSoftwareOnly else null,
                        vendor =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                codec.isVendor else null,
                    )
                }
                .toList()
        }.getOrDefault(emptyList())
    }
}
