package com.garvano.stereo

import android.os.SystemClock
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * Serialises frame + IMU writes to the current chunk, and rotates to a fresh
 * chunk when size/time thresholds are crossed.
 *
 * Rotation trigger and cut point:
 *   - rotation becomes ARMED once the chunk reaches MAX_CHUNK_BYTES (512 MB)
 *     or MAX_CHUNK_MS (10 min);
 *   - it fires at the next IRAP frame, cutting at a GOP boundary;
 *   - a chunk is never rotated before it has any frames.
 * If no IRAP arrives by HARD_MAX_CHUNK_BYTES (2 GiB) we warn `chunk.no_irap`
 * once per chunk and keep writing rather than split mid-GOP.
 *
 * Each new chunk's VideoSink is seeded with the previous sink's cached param
 * sets and PTS-unwrap state, so PTS continuity carries across the cut.
 *
 * Finished chunks are handed to onChunkClosed on a background thread so
 * finalization never stalls the live video drain. Thread-safe.
 */
class ChunkWriter(
    private val session: File,
    private val calib: ByteArray?,
    private val startWallMs: Long,
    private val startElapsedNs: Long,
    /** Session-wide frame-trigger index (may be null) — passed to every VideoSink. */
    private val triggers: FrameTriggerIndex? = null,
    /** Called (off the ingest thread) once a chunk has been closed, with its stats. */
    private val onChunkClosed: (File, ChunkStats) -> Unit,
) {
    /**
     * Per-chunk counts sit next to session fields, which add the bases of earlier chunks to this
     * chunk's counts at close time.
     */
    data class ChunkStats(
        val index: Int, val final: Boolean,
        val frameBase: Long, val imuBase: Long,
        val frames: Long, val framesDroppedPreKey: Long,
        val ptsRejected: Long, val sessionPtsRejected: Long,
        val videoBytes: Long, val imuSamples: Long,
        val framesWithFrameId: Long, val framesWithTrigger: Long,
        val stereoFrameIdMismatches: Long,
        val frameMetaRows: Long,
        val embeddedSensorPackets: Long,
        val embeddedHardwareTriggerPackets: Long,
        val embeddedGyroRecords: Long,
        val embeddedAccelRecords: Long,
        val embeddedTimestampMismatches: Long,
        val embeddedDecodeErrors: Long,
        val startWallMs: Long, val startElapsedNs: Long, val stopElapsedNs: Long,
        val firstPtsRaw: Long, val lastPtsRaw: Long,
        val openedOnKeyframe: Boolean,
        /** session-total cumulative counters at the time this chunk closed */
        val sessionFrames: Long, val sessionVideoBytes: Long, val sessionImuSamples: Long,
        val sessionEmbeddedSensorPackets: Long,
        val sessionEmbeddedHardwareTriggerPackets: Long,
        val sessionEmbeddedGyroRecords: Long,
        val sessionEmbeddedAccelRecords: Long,
        val sessionEmbeddedTimestampMismatches: Long,
        val sessionEmbeddedDecodeErrors: Long,
    )

    /** lock guarding all chunk state below */
    private val lock = Any()
    /**
     * -1 until start opens chunk 0.
     */
    private var index = -1
    private var chunk: File? = null
    private var sink: VideoSink? = null
    private var imuCsv: BufferedWriter? = null
    /** raw IMU byte stream of the current chunk */
    private var imuRaw: FileOutputStream? = null
    private var frameMetaCsv: BufferedWriter? = null
    private var h265FrameMetaCsv: BufferedWriter? = null
    private var h265ImuCsv: BufferedWriter? = null

    /**
     * Bases hold totals summed over all closed chunks. The live chunk's share comes from the sink
     * or the chunk counters.
     */
    private var frameBase = 0L
    private var videoBytesBase = 0L
    private var imuBase = 0L
    private var droppedBase = 0L
    private var ptsRejectedBase = 0L
    private var frameIdBase = 0L
    private var triggerBase = 0L
    private var mismatchBase = 0L
    private var embeddedSensorPacketsBase = 0L
    private var embeddedHardwareTriggerPacketsBase = 0L
    private var embeddedGyroRecordsBase = 0L
    private var embeddedAccelRecordsBase = 0L
    private var embeddedTimestampMismatchesBase = 0L
    private var embeddedDecodeErrorsBase = 0L

    /**
     * Per-chunk state, reset by every openChunk.
     */
    private var chunkStartWallMs = 0L
    private var chunkStartElapsedNs = 0L
    private var chunkImuSamples = 0L
    private var chunkFrameMetaRows = 0L
    private var chunkEmbeddedSensorPackets = 0L
    private var chunkEmbeddedHardwareTriggerPackets = 0L
    private var chunkEmbeddedGyroRecords = 0L
    private var chunkEmbeddedAccelRecords = 0L
    private var chunkEmbeddedTimestampMismatches = 0L
    private var chunkEmbeddedDecodeErrors = 0L
    private var rotateArmed = false
    private var warnedNoIrap = false
    @Volatile private var closed = false

    // counters readable off-thread without taking the lock
    @Volatile var framesWritten = 0L; private set
    @Volatile var bytesWritten = 0L; private set
    @Volatile var imuSamples = 0L; private set
    @Volatile var chunkCount = 0; private set
    /** session-wide frames dropped before the chunk's first keyframe (all chunks) */
    @Volatile var framesDroppedPreKey = 0L; private set
    /** session-wide PTS rejections (all chunks) */
    @Volatile var ptsRejected = 0L; private set
    /** session-wide frames carrying a frame id (all chunks) */
    @Volatile var framesWithFrameId = 0L; private set
    /** session-wide frames carrying a trigger (all chunks) */
    @Volatile var framesWithTrigger = 0L; private set
    /** session-wide stereo frame_id mismatches (all chunks) */
    @Volatile var stereoFrameIdMismatches = 0L; private set

    /** Session-wide counters of in-band H.265 sensor records (all chunks). */
    @Volatile var embeddedSensorPackets = 0L; private set
    @Volatile var embeddedHardwareTriggerPackets = 0L; private set
    @Volatile var embeddedGyroRecords = 0L; private set
    @Volatile var embeddedAccelRecords = 0L; private set
    @Volatile var embeddedTimestampMismatches = 0L; private set
    @Volatile var embeddedDecodeErrors = 0L; private set

    /** Runs onChunkClosed for rotated chunks, off the ingest thread. */
    private val finalizer = Executors.newSingleThreadExecutor { r ->
        Thread(r, "chunk-finalizer").apply { isDaemon = true }
    }

    /**
     * imuSamples lists only samples persisted for this unit, and embeddedPackets is the packet
     * count passed in.
     */
    data class FrameWriteResult(
        val stored: Boolean,
        val imuSamples: List<ImuSample>,
        val embeddedPackets: Int,
    ) {
        companion object {
            /**
             * Shared result for any unit that was not stored.
             */
            val NOT_STORED = FrameWriteResult(
                stored = false,
                imuSamples = emptyList(),
                embeddedPackets = 0,
            )
        }
    }

    /** The live chunk, or null before first open. Thread-safe. */
    val currentChunk: File? get() = synchronized(lock) { chunk }

    @Throws(IOException::class)
    fun start() = synchronized(lock) { openChunk(0) }

    /**
     * Write one access unit to the current chunk, rotating first when rotation
     * is armed and the unit is an IRAP. Returns whether the unit was stored,
     * plus the IMU samples persisted from its embedded SEI packets.
     */
    @Throws(IOException::class)
    fun writeFrame(
        au: ByteArray,
        hostNanos: Long,
        ptsRaw: Long,
        hasPts: Boolean,
        embeddedPackets: List<H265SensorSei.Packet> = emptyList(),
        embeddedDecodeError: Boolean = false,
    ): FrameWriteResult {
        // Captured inside the lock and consumed after it is released.
        val finalized: Pair<File, ChunkStats>?
        var result = FrameWriteResult.NOT_STORED
        synchronized(lock) {
            if (closed) return FrameWriteResult.NOT_STORED
            // A null sink, before start or after close, means nothing is written.
            val s = sink ?: return FrameWriteResult.NOT_STORED
            // Arming is checked only once the chunk has a frame. Once armed, it stays armed until
            // openChunk clears it, even if no IRAP arrives for a long time.
            if (!rotateArmed && s.framesWritten > 0) {
                // hostNanos is measured against chunkStartElapsedNs, so both are treated as values
                // on the same clock. For example, a 600_000 ms gap meets MAX_CHUNK_MS.
                val tMs = (hostNanos - chunkStartElapsedNs) / 1_000_000L
                if (s.bytesWritten >= MAX_CHUNK_BYTES || tMs >= MAX_CHUNK_MS) {
                    rotateArmed = true
                }
            }
            // Rotation fires only on an IRAP and only if the current sink already holds a frame,
            // so every chunk after the first starts on that IRAP. closeChunk must run before
            // openChunk: it rolls frameBase and leaves the old sink in place, and openChunk seeds
            // from both.
            finalized = if (rotateArmed && s.framesWritten > 0 && VideoSink.isIrap(au)) {
                val done = closeChunk(final = false)
                openChunk(index + 1)
                done
            } else {
                // Warns at most once per chunk, because openChunk resets warnedNoIrap. Writing
                // carries on past HARD_MAX_CHUNK_BYTES.
                if (rotateArmed && !warnedNoIrap && s.bytesWritten >= HARD_MAX_CHUNK_BYTES) {
                    warnedNoIrap = true
                    Telemetry.warn(
                        "chunk.no_irap",
                        mapOf(
                            "session" to session.name,
                            "chunk" to (chunk?.name ?: ""),
                            "bytes" to s.bytesWritten,
                        ),
                    )
                }
                null
            }
            // the sink may have been replaced by the rotation above
            sink?.let { cur ->
                val before = cur.framesWritten
                // Only the first embedded packet's picture metadata goes to the sink. The unit is
                // written to the new sink if a rotation just happened.
                cur.writeFrame(au, hostNanos, ptsRaw, hasPts, embeddedPackets.firstOrNull()?.pictureMeta())
                // The unit counts as stored only if the sink's frame count grew. A frame the sink
                // drops or rejects gets no embedded rows and no decode-error count.
                if (cur.framesWritten > before) {
                    val paired = ArrayList<ImuSample>()
                    // Session-wide index of this frame. For example, frameBase 1200 and before 5
                    // give video frame 1205.
                    val videoFrame = frameBase + before
                    for (packet in embeddedPackets) {
                        writeEmbeddedPacketLocked(videoFrame, hostNanos, packet, paired)
                    }
                    if (embeddedDecodeError) chunkEmbeddedDecodeErrors++
                    result = FrameWriteResult(true, paired, embeddedPackets.size)
                }
                // Published totals are the closed-chunk bases plus the live sink's counters. They
                // are refreshed even when the unit was not stored, so drop and reject counts stay
                // current.
                framesWritten = frameBase + cur.framesWritten
                bytesWritten = videoBytesBase + cur.bytesWritten
                framesDroppedPreKey = droppedBase + cur.framesDroppedPreKey
                ptsRejected = ptsRejectedBase + cur.ptsRejected
                framesWithFrameId = frameIdBase + cur.framesWithFrameId
                framesWithTrigger = triggerBase + cur.framesWithTrigger
                stereoFrameIdMismatches = mismatchBase + cur.stereoFrameIdMismatches
                updateEmbeddedSessionTotals()
            }
        }
        // Finalization is handed off only after the lock is released, so a slow onChunkClosed
        // never blocks writers. The single-thread executor runs rotated chunks in the order they
        // were closed. A close() that shut the executor down in between leaves it to this thread.
        finalized?.let { (dir, st) ->
            try { finalizer.execute { safeFinalize(dir, st) } } catch (_: RejectedExecutionException) { safeFinalize(dir, st) }
        }
        return result
    }

    // ---- IMU ----

    /** Append one IMU sample to the current chunk's imu.imu. */
    fun writeImuSample(sample: ImuSample) = synchronized(lock) { if (!closed) writeImuSampleLocked(sample) }

    /** Append bridge frame metadata rows to the current chunk's frame_meta.csv. */
    fun writeFrameMeta(meta: YctcBridge.FrameMeta, hostNanos: Long) =
        synchronized(lock) { if (!closed) writeFrameMetaLocked(meta, hostNanos) }

    /** Append raw IMU bytes to the current chunk's imu.raw. */
    fun writeImuRaw(buf: ByteArray, n: Int) {
        synchronized(lock) {
            if (closed) return
            // Raw IMU write failures are logged and the bytes dropped. The chunk stays open.
            try { imuRaw?.write(buf, 0, n) } catch (t: Throwable) { Log.w(TAG, "imu raw: $t") }
        }
    }

    /** Close the live chunk, finalize it + stop. */
    fun close() {
        val finalized: Pair<File, ChunkStats>?
        synchronized(lock) {
            if (closed) return
            // Set under the lock, so any writer that takes the lock afterwards sees it and returns
            // early.
            closed = true
            // synchronous close — all later writers return early, so this is final
            finalized = closeChunk(final = true)
        }
        // drain the auto-finalize queue, then finalize the final chunk (stats in hand)
        finalizer.shutdown()
        // wait (bounded) for queued finalizations of earlier chunks
        try {
            // An interrupt only ends the wait early. The final chunk is still finalized.
            finalizer.awaitTermination(5, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
        }
        // Runs on the caller's thread after the bounded wait. If the 5 s wait runs out, earlier
        // chunks may still be finalizing when this one starts.
        finalized?.let { (dir, st) -> safeFinalize(dir, st) }
    }

    // ---------------------------------------------------------------- internals

    /**
     * Open chunk i: write its calibration (+ sidecar json), seed a fresh
     * VideoSink with the cached param sets + PTS-unwrap continuity, and open
     * the per-chunk sidecar files.
     */
    private fun openChunk(i: Int) {
        val dir = Recordings.chunkDir(session, i)
        index = i
        chunk = dir
        // Chunk 0 is timed from the session start. Later chunks are timed from the moment of
        // rotation.
        val sinceWall = if (i == 0) startWallMs else System.currentTimeMillis()
        val sinceElapsed = if (i == 0) startElapsedNs else SystemClock.elapsedRealtimeNanos()
        chunkStartWallMs = sinceWall
        chunkStartElapsedNs = sinceElapsed
        chunkImuSamples = 0
        chunkFrameMetaRows = 0
        chunkEmbeddedSensorPackets = 0
        chunkEmbeddedHardwareTriggerPackets = 0
        chunkEmbeddedGyroRecords = 0
        chunkEmbeddedAccelRecords = 0
        chunkEmbeddedTimestampMismatches = 0
        chunkEmbeddedDecodeErrors = 0
        rotateArmed = false
        warnedNoIrap = false

        // per-chunk calibration + sidecar json (each chunk self-describes)
        calib?.let { buf ->
            runCatching {
                val f = File(dir, "stereo_calibration.bin")
                // Calibration write failures only log, and the chunk opens without it.
                f.writeBytes(buf)
                CalibrationParser.writeJsonBeside(f)
            }.onFailure { Log.w(TAG, "write calib: $it") }
        }

        // seed PTS-unwrap continuity from the live sink (chunk N+1 continues N's PTS progression)
        val prevUnwrap: Long = sink?.ptsUnwrapState?.second ?: 0L
        // closeChunk has already rolled frameBase, so this is the session frame count before this
        // chunk's first frame.
        val prevSampleFramesForSeed = frameBase
        // For chunk 0 there is no previous sink, so the sink gets no param sets, PTS state -1,
        // unwrap 0 and anchor (-1, -1).
        val newSink = VideoSink(dir, prevSampleFramesForSeed,
            sink?.paramSets,
            sink?.ptsUnwrapState?.first ?: -1L,
            prevUnwrap,
            sink?.ptsAnchor ?: (-1L to -1L),
            triggers)
        sink = newSink

        // diagnostic frame metadata; never allowed to affect capture on failure
        frameMetaCsv = runCatching {
            BufferedWriter(FileWriter(File(dir, "frame_meta.csv"))).also {
                it.write(FRAME_META_HEADER); it.write("\n")
            }
        }.onFailure { Log.w(TAG, "open frame_meta.csv: $it") }.getOrNull()

        h265FrameMetaCsv = runCatching {
            BufferedWriter(FileWriter(File(dir, "h265_frame_meta.csv"))).also {
                it.write(H265_FRAME_META_HEADER); it.write("\n")
            }
        }.onFailure { Log.w(TAG, "open h265_frame_meta.csv: $it") }.getOrNull()

        h265ImuCsv = runCatching {
            BufferedWriter(FileWriter(File(dir, "h265_imu.csv"))).also {
                it.write(H265_IMU_HEADER); it.write("\n")
            }
        }.onFailure { Log.w(TAG, "open h265_imu.csv: $it") }.getOrNull()

        // per-sample IMU CSV
        imuCsv = runCatching {
            BufferedWriter(FileWriter(File(dir, "imu.imu"))).also {
                it.write("host_ns,sensor_ts,ax,ay,az,gx,gy,gz"); it.write("\n")
            }
        }.onFailure { Log.w(TAG, "open imu.imu: $it") }.getOrNull()

        // If this fails, writeImuRaw becomes a no-op for the chunk.
        imuRaw = runCatching { FileOutputStream(File(dir, "imu.raw")) }
            .onFailure { Log.w(TAG, "open imu.raw: $it") }.getOrNull()

        // Counts opened chunks, including the live one.
        chunkCount = i + 1
        Log.i(TAG, "chunk open ${session.name}/${dir.name}")
    }

    /**
     * Close the current chunk's sink and sidecar files and roll its counters
     * into the session totals. Returns the chunk and its stats for
     * finalization, or null if no chunk was open.
     */
    private fun closeChunk(final: Boolean): Pair<File, ChunkStats>? {
        // Null when start was never called, so there is nothing to finalize.
        val dir = chunk ?: return null
        val s = sink
        // close the sink before sampling its counters
        if (s != null) runCatching { s.close() }
        runCatching { imuCsv?.flush() }; runCatching { imuCsv?.close() }
        runCatching { imuRaw?.flush() }; runCatching { imuRaw?.close() }
        runCatching { frameMetaCsv?.flush() }; runCatching { frameMetaCsv?.close() }
        runCatching { h265ImuCsv?.flush() }; runCatching { h265ImuCsv?.close() }
        runCatching { h265FrameMetaCsv?.flush() }; runCatching { h265FrameMetaCsv?.close() }
        // Cleared so writes between close and the next open find no file and are skipped.
        imuCsv = null
        imuRaw = null
        frameMetaCsv = null
        h265ImuCsv = null
        h265FrameMetaCsv = null

        val framesThis = s?.framesWritten ?: 0L
        val videoBytes = s?.bytesWritten ?: 0L
        val dropped = s?.framesDroppedPreKey ?: 0L
        val rejected = s?.ptsRejected ?: 0L
        val stats = ChunkStats(
            index = index, final = final,
            frameBase = frameBase, imuBase = imuBase,
            frames = framesThis, framesDroppedPreKey = dropped,
            ptsRejected = rejected, sessionPtsRejected = ptsRejectedBase + rejected,
            videoBytes = videoBytes, imuSamples = chunkImuSamples,
            framesWithFrameId = s?.framesWithFrameId ?: 0,
            framesWithTrigger = s?.framesWithTrigger ?: 0,
            stereoFrameIdMismatches = s?.stereoFrameIdMismatches ?: 0,
            frameMetaRows = chunkFrameMetaRows,
            embeddedSensorPackets = chunkEmbeddedSensorPackets,
            embeddedHardwareTriggerPackets = chunkEmbeddedHardwareTriggerPackets,
            embeddedGyroRecords = chunkEmbeddedGyroRecords,
            embeddedAccelRecords = chunkEmbeddedAccelRecords,
            embeddedTimestampMismatches = chunkEmbeddedTimestampMismatches,
            embeddedDecodeErrors = chunkEmbeddedDecodeErrors,
            startWallMs = chunkStartWallMs, startElapsedNs = chunkStartElapsedNs,
            stopElapsedNs = SystemClock.elapsedRealtimeNanos(),
            firstPtsRaw = s?.firstPtsRaw ?: -1L, lastPtsRaw = s?.lastPtsRaw ?: -1L,
            openedOnKeyframe = s?.openedOnKeyframe ?: false,
            sessionFrames = frameBase + framesThis,
            sessionVideoBytes = videoBytesBase + videoBytes,
            sessionImuSamples = imuBase + chunkImuSamples,
            sessionEmbeddedSensorPackets = embeddedSensorPacketsBase + chunkEmbeddedSensorPackets,
            sessionEmbeddedHardwareTriggerPackets =
                embeddedHardwareTriggerPacketsBase + chunkEmbeddedHardwareTriggerPackets,
            sessionEmbeddedGyroRecords = embeddedGyroRecordsBase + chunkEmbeddedGyroRecords,
            sessionEmbeddedAccelRecords = embeddedAccelRecordsBase + chunkEmbeddedAccelRecords,
            sessionEmbeddedTimestampMismatches =
                embeddedTimestampMismatchesBase + chunkEmbeddedTimestampMismatches,
            sessionEmbeddedDecodeErrors = embeddedDecodeErrorsBase + chunkEmbeddedDecodeErrors,
        )

        updateEmbeddedSessionTotals()
        // roll session totals
        frameBase += framesThis
        videoBytesBase += videoBytes
        imuBase += chunkImuSamples
        droppedBase += dropped
        ptsRejectedBase += rejected
        frameIdBase += s?.framesWithFrameId ?: 0
        triggerBase += s?.framesWithTrigger ?: 0
        mismatchBase += s?.stereoFrameIdMismatches ?: 0
        embeddedSensorPacketsBase += chunkEmbeddedSensorPackets
        embeddedHardwareTriggerPacketsBase += chunkEmbeddedHardwareTriggerPackets
        embeddedGyroRecordsBase += chunkEmbeddedGyroRecords
        embeddedAccelRecordsBase += chunkEmbeddedAccelRecords
        embeddedTimestampMismatchesBase += chunkEmbeddedTimestampMismatches
        embeddedDecodeErrorsBase += chunkEmbeddedDecodeErrors
        framesWritten = frameBase
        bytesWritten = videoBytesBase
        imuSamples = imuBase
        framesDroppedPreKey = droppedBase
        ptsRejected = ptsRejectedBase
        framesWithFrameId = frameIdBase
        framesWithTrigger = triggerBase
        stereoFrameIdMismatches = mismatchBase

        // A non-final close keeps the old sink, so openChunk can copy its param sets and PTS
        // state.
        if (final) sink = null
        return dir to stats
    }

    /** Write one IMU sample. Returns false when no imu.imu is open or the write fails. */
    private fun writeImuSampleLocked(s: ImuSample): Boolean {
        // No imu.imu open means the sample is neither written nor counted.
        val c = imuCsv ?: return false
        runCatching { c.write(s.toCsvRow() + "\n") }
            .onFailure { Log.w(TAG, "imu write: $it"); return false }
        // Counted only after a successful write, which makes chunkImuSamples the number of rows in
        // imu.imu.
        chunkImuSamples++
        imuSamples = imuBase + chunkImuSamples
        return true
    }

    private fun writeFrameMetaLocked(meta: YctcBridge.FrameMeta, hostNanos: Long): Boolean {
        val c = frameMetaCsv ?: return false
        return runCatching {
            // Capacity assumes about 48 chars per row, one row per sample.
            val sb = StringBuilder(meta.samples.size * 48)
            for (sample in meta.samples) {
                sb.append(hostNanos).append(',')
                    .append(meta.generation).append(',')
                    .append(sample.sensorIdx).append(',')
                    .append(sample.viPipe).append(',')
                    .append(sample.frameId).append(',')
                    .append(sample.framePtsUs).append('\n')
            }
            c.write(sb.toString())
        }.onFailure {
            Log.w(TAG, "frame_meta write: $it")
        }.onSuccess {
            // Rows are counted only when the whole batch was written.
            chunkFrameMetaRows += meta.samples.size
        }.isSuccess
    }

    /** Archive and independently scale one H.265 sensor SEI packet. The paired
     *  IMU samples actually persisted are appended to pairedOut. */
    private fun writeEmbeddedPacketLocked(
        videoFrame: Long,
        hostNanos: Long,
        packet: H265SensorSei.Packet,
        pairedOut: MutableList<ImuSample>,
    ) {
        // Packet and record counters rise before any write, so they count what was received even
        // if the CSV writes below fail.
        chunkEmbeddedSensorPackets++
        if (packet.hasStereoExposureStartTrigger) chunkEmbeddedHardwareTriggerPackets++
        chunkEmbeddedGyroRecords += packet.imu.gyroscope.size.toLong()
        chunkEmbeddedAccelRecords += packet.imu.accelerometer.size.toLong()
        chunkEmbeddedTimestampMismatches += packet.imu.pairedTimestampMismatches.toLong()

        // The packet's frame metadata also lands in frame_meta.csv and counts toward
        // frameMetaRows.
        writeFrameMetaLocked(packet.frameMeta, hostNanos)

        runCatching {
            val frameMetaRows = StringBuilder(packet.frameMeta.samples.size * 96)
            packet.frameMeta.samples.forEachIndexed { sampleIndex, sample ->
                val side = when (sample.sensorIdx) { 0 -> "left"; 1 -> "right"; else -> "" }
                val exposure = when (sample.sensorIdx) {
                    0 -> packet.exposureUs.first
                    1 -> packet.exposureUs.second
                    else -> -1L
                }
                // Each sample's bridge flag is written as 0..255, or -1 when the packet has no
                // flag for that sensor.
                frameMetaRows
                    .append(videoFrame).append(',')
                    .append(hostNanos).append(',')
                    .append(packet.frameMeta.generation).append(',')
                    .append(sampleIndex).append(',')
                    .append(sample.sensorIdx).append(',')
                    .append(side).append(',')
                    .append(sample.viPipe).append(',')
                    .append(sample.frameId).append(',')
                    .append(sample.framePtsUs).append(',')
                    .append(exposure).append(',')
                    .append(packet.cameraSequence).append(',')
                    .append(if (packet.exposureStartValid(sample.sensorIdx)) "exposure_start" else "pipeline_pts")
                    .append(',')
                    .append(packet.exposureStartValid(sample.sensorIdx)).append(',')
                    .append(packet.bridgeTimestampUs(sample.sensorIdx)).append(',')
                    .append(packet.bridgeFlags.getOrNull(sample.sensorIdx)?.toInt()?.and(0xFF) ?: -1)
                    .append('\n')
            }
            // Skipped silently when h265_frame_meta.csv failed to open.
            h265FrameMetaCsv?.write(frameMetaRows.toString())
        }.onFailure { Log.w(TAG, "h265 frame meta write: $it") }

        // Archive the raw firmware units plus independently computed physical
        // values. gyro: 1000 dps / 2^15; accel: 8 g / 2^16.
        fun sensorRows(
            builder: StringBuilder,
            sensorId: String,
            records: List<H265SensorSei.SensorRecord>,
            scale: Float,
            unit: String,
        ) {
            // Raw values are written alongside the scaled ones, so the scale can be re-applied
            // later.
            records.forEachIndexed { rawIndex, record ->
                builder
                    .append(videoFrame).append(',')
                    .append(hostNanos).append(',')
                    .append(packet.imu.generation).append(',')
                    .append(packet.imu.windowBeginPtsUs).append(',')
                    .append(packet.imu.windowEndPtsUs).append(',')
                    .append(sensorId).append(',')
                    .append(rawIndex).append(',')
                    .append(record.x).append(',')
                    .append(record.y).append(',')
                    .append(record.z).append(',')
                    .append(record.temperature).append(',')
                    .append(record.ptsUs).append(',')
                    .append(record.x * scale).append(',')
                    .append(record.y * scale).append(',')
                    .append(record.z * scale).append(',')
                    .append(unit)
                    .append('\n')
            }
        }

        runCatching {
            // Capacity assumes about 128 chars per row.
            val entries = packet.imu.gyroscope.size + packet.imu.accelerometer.size
            val builder = StringBuilder(entries * 128)
            // 1000/32768 ≈ 0.0305 deg/s per count. For example, raw 16384 scales to 500 deg/s.
            sensorRows(
                builder,
                "gyro",
                packet.imu.gyroscope,
                1000f / 32768f,
                "deg/s",
            )
            // 8/65536 ≈ 0.000122 g per count. For example, raw 8192 scales to 1 g.
            sensorRows(
                builder,
                "accel",
                packet.imu.accelerometer,
                8f / 65536f,
                "g",
            )
            h265ImuCsv?.write(builder.toString())
        }.onFailure { Log.w(TAG, "h265 imu write: $it") }

        // Only samples that actually reached imu.imu are reported back to the caller.
        packet.imu.combinedSamples(hostNanos).forEach { sample ->
            if (writeImuSampleLocked(sample)) pairedOut += sample
        }
    }

    private fun updateEmbeddedSessionTotals() {
        embeddedSensorPackets = embeddedSensorPacketsBase + chunkEmbeddedSensorPackets
        embeddedHardwareTriggerPackets =
            embeddedHardwareTriggerPacketsBase + chunkEmbeddedHardwareTriggerPackets
        embeddedGyroRecords = embeddedGyroRecordsBase + chunkEmbeddedGyroRecords
        embeddedAccelRecords = embeddedAccelRecordsBase + chunkEmbeddedAccelRecords
        embeddedTimestampMismatches =
            embeddedTimestampMismatchesBase + chunkEmbeddedTimestampMismatches
        embeddedDecodeErrors = embeddedDecodeErrorsBase + chunkEmbeddedDecodeErrors
    }

    /**
     * A throwing callback is only logged. This lets close() return normally and later chunks still
     * be finalized.
     */
    private fun safeFinalize(dir: File, st: ChunkStats) {
        runCatching { onChunkClosed(dir, st) }
            .onFailure { Log.w(TAG, "finalize ${dir.name}: $it") }
    }

    companion object {
        private const val TAG = "ChunkWriter"

        /**
         * 512 MiB, the threshold that arms rotation.
         */
        const val MAX_CHUNK_BYTES: Long = 512L * 1024 * 1024
        /**
         * 2 GiB, which only triggers the chunk.no_irap warning. It never forces a cut.
         */
        const val HARD_MAX_CHUNK_BYTES: Long = 2048L * 1024 * 1024
        /**
         * 600_000 ms, i.e. 10 minutes.
         */
        const val MAX_CHUNK_MS: Long = 10 * 60_000L
        const val FRAME_META_HEADER =
            "host_ns,generation,sensor_idx,vi_pipe,frame_id,frame_pts_us"
        const val H265_FRAME_META_HEADER =
            "video_frame,host_ns,generation,sample_index,sensor_idx,side,vi_pipe," +
                "frame_id,frame_pts_us,exposure_us,camera_sequence," +
                "frame_pts_source,exposure_start_valid," +
                "bridge_timestamp_us,bridge_flag"
        const val H265_IMU_HEADER =
            "video_frame,host_ns,generation,window_begin_pts_us,window_end_pts_us," +
                "sensor,sample_index,x_raw,y_raw,z_raw,temperature_raw,pts_us," +
                "x_scaled,y_scaled,z_scaled,units"
    }
}
