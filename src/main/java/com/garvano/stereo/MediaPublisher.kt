/*
 * Copies finished recording sessions from app storage into shared MediaStore collections on API 29
 * and later. migrate walks the session folders in name order, checks free space, calls
 * publishSession for each session without a marker, and records the outcome as a marker or a
 * .publish_error file; diagnostics are written before and after that loop. publishSession handles
 * each chunk_ folder: muxToGallery turns the raw HEVC stream plus frames.idx into an MP4 under
 * Movies/Stereo, using extractCsd for the codec config, and publishFile copies side files under
 * Documents/Stereo. Each MediaStore write first deletes an older entry of the same name, and a
 * pending entry whose write fails is deleted again.
 */
package com.garvano.stereo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.StatFs
import android.provider.MediaStore
import android.util.Log
import com.garvano.stereo.engine.BuildConfig
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Background MediaStore migration. On API 29+ converts every session whose marker is missing
 * into shared-storage artifacts:
 *   • Documents/Stereo/<session_chunk>/      — copies of the chunk's side files
 *   • Movies/Stereo/<session_chunk>.mp4      — HEVC in MP4 (via MediaMuxer,
 *     incl. VPS/SPS/PPS csd-0 parsed from the first access unit)
 * The marker is written last, so an interrupted run is simply redone. Worker sessions and
 * recording roots on a removable SD card are left alone.
 */
private const val TAG = "MediaPublisher"

object MediaPublisher {

    /**
     * Marker file name inside a session folder; only its presence is checked, and its contents are
     * never read.
     */
    private const val MARKER = ".published_v2"

    /** Publishes every unpublished session below [recordingsRoot] and writes a diagnostics report. */
    fun migrate(ctx: Context, recordingsRoot: File) {
        // The MediaStore RELATIVE_PATH and IS_PENDING columns used below need API 29, so older
        // devices publish nothing.
        if (Build.VERSION.SDK_INT < 29) {
            Log.w(TAG, "API<29 \u2014 publish skipped"); return
        }
        // Roots reported as SD card targets return before any listing, so no diagnostics and no
        // calibration publishing happen for them either.
        if (Recordings.storageInfo(ctx, recordingsRoot).target == Recordings.StorageTarget.SD_CARD) {
            Log.i(TAG, "removable recording root kept in place: ${recordingsRoot.name}"); return
        }
        // A null listing, for a missing or unreadable root, ends the run silently.
        val sessions = recordingsRoot.listFiles { f -> f.isDirectory } ?: return
        // This first report is written before any publishing, so a report exists even if the loop
        // below never finishes; its failures are ignored.
        try { writeDiagnostics(ctx, recordingsRoot) } catch (_: Throwable) {}
        // attempted counts every session that reaches the space check, including those that then
        // fail it, and it decides whether a notification is shown.
        var attempted = 0
        var done = 0
        var failed = 0
        for (session in sessions.sortedBy { it.name }) {
            // Marked sessions are skipped, so a rerun only touches sessions that never completed.
            if (File(session, MARKER).exists()) continue
            if (WorkerTransport.isWorkerSession(session)) continue
            attempted++
            val err = File(session, ".publish_error")
            try {
                // Example: a 3000 MB session needs at least 3512 MB free; with 3400 MB free it is
                // recorded as INSUFFICIENT_SPACE need=3000MB free=3400MB and skipped.
                val need = dirSize(session)
                val free = StatFs(recordingsRoot.path).availableBytes
                // Keep 512 MB headroom on top of the session size.
                if (free < need + 536870912L) {
                    err.writeText("INSUFFICIENT_SPACE need=${need / 1048576}MB free=${free / 1048576}MB")
                    failed++
                    continue
                }
                publishSession(ctx, session)
                // The marker is written only after publishSession returns without throwing, so a
                // partly published session is retried on the next run.
                File(session, MARKER).writeText("ok")
                err.delete()
                done++
            } catch (e: Throwable) {
                Log.w(TAG, "publish ${session.name} failed: $e")
                // Keeps the exception type, the message and the first six stack frames; the
                // diagnostics report later shows only the first line.
                err.writeText("${e.javaClass.simpleName}: ${e.message}\n" + e.stackTrace.take(6).joinToString("\n"))
                failed++
            }
        }
        // The second report reflects the markers and error files written by this run.
        try { writeDiagnostics(ctx, recordingsRoot) } catch (e: Throwable) {
            Log.w(TAG, "diagnostics failed: $e")
        }
        // Calibration JSON is also published for sessions that were already marked as published,
        // but not for worker sessions.
        for (session in sessions) {
            if (WorkerTransport.isWorkerSession(session)) continue
            val chunks = session.listFiles { f -> f.isDirectory && f.name.startsWith("chunk_") }
                ?.sortedBy { it.name } ?: continue
            chunks.forEachIndexed { ci, chunk ->
                val base = session.name + (if (chunks.size > 1) "_" + "%02d".format(ci) else "")
                // A failing chunk is only logged, so the remaining chunks and sessions still get
                // their JSON.
                try { ensureAndPublishCalJson(ctx, chunk, base) } catch (e: Throwable) {
                    Log.w(TAG, "caljson ${session.name}: $e")
                }
            }
        }
        if (attempted > 0) notifyDone(ctx, done, failed)
    }

    /** Generates calibration.json from the binary calibration if needed and publishes it once. */
    private fun ensureAndPublishCalJson(ctx: Context, chunk: File, base: String) {
        // .caljson_pub is per chunk and is written only after publishFile returns, because
        // publishFile rethrows when the copy fails.
        val pubMarker = File(chunk, ".caljson_pub")
        if (pubMarker.exists()) return
        val bin = File(chunk, "stereo_calibration.bin")
        // A missing or empty binary leaves nothing to convert or publish.
        if (!bin.exists() || bin.length() == 0L) return
        // An existing calibration.json is reused and never regenerated.
        if (!File(chunk, "calibration.json").exists()) CalibrationParser.writeJsonBeside(bin)
        val json = File(chunk, "calibration.json")
        // Checked again because generation may not have produced the file; in that case no marker
        // is written and the next run tries again.
        if (json.exists()) {
            publishFile(ctx, json, base, "calibration.json", "application/json")
            pubMarker.writeText("ok")
        }
    }

    private fun notifyDone(ctx: Context, done: Int, failed: Int) {
        try {
            // Every failure here is only logged, so notification problems never change the publish
            // counts or markers.
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // Registering the same channel id again on later runs does not create a second
            // channel.
            nm.createNotificationChannel(
                NotificationChannel("stereo_publish", "Recording conversion", NotificationManager.IMPORTANCE_HIGH)
            )
            // Example: done=3, failed=0 gives "3 recording(s) converted", while done=2, failed=1
            // points the user to the diagnostics file instead.
            val text = if (failed == 0) "$done recording(s) converted \u2014 see Files > Movies > Stereo"
            else "$done converted, $failed failed \u2014 send Documents/Stereo/_diagnostics.txt"
            val notification = Notification.Builder(ctx, "stereo_publish")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(if (failed == 0) "Recordings ready" else "Conversion finished with errors")
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .build()
            // A fixed id makes each run's notification replace the previous one.
            nm.notify(7341, notification)
        } catch (e: Throwable) {
            Log.w(TAG, "notify failed: $e")
        }
    }

    /** Total size in bytes of all regular files below [d]. */
    internal fun dirSize(d: File): Long {
        var total = 0L
        // walkTopDown descends into every subfolder, so nested files count too; directories
        // themselves add nothing.
        for (f in d.walkTopDown().filter { it.isFile }) total += f.length()
        return total
    }

    /** Writes a plain-text report of all sessions to Documents/Stereo/_diagnostics.txt. */
    private fun writeDiagnostics(ctx: Context, root: File) {
        // The header holds a timestamp, the app build, and the free and total space of the
        // filesystem holding root, in whole MB.
        val sb = StringBuilder("Stereo publish diagnostics \u2014 ")
        sb.append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US).format(Date()))
            .append("\napp build: ${BuildConfig.VERSION_NAME}\nstorage free: ")
        val fs = StatFs(root.path)
        val mb = 1048576L
        sb.append(fs.availableBytes / mb).append(" MB of ").append(fs.totalBytes / mb).append(" MB total\n\n")
        // A failed listing yields a report with an empty body rather than an error.
        val sessions = root.listFiles { f -> f.isDirectory }?.sortedBy { it.name } ?: emptyList()
        for (session in sessions) {
            sb.append("== ").append(session.name).append("  (")
                .append(dirSize(session) / mb).append(" MB)\n   published: ")
            sb.append(if (File(session, MARKER).exists()) "YES" else "NO").append('\n')
            val err = File(session, ".publish_error")
            if (err.exists()) {
                // Only the first line of the error file is shown, which is the exception summary
                // without stack frames.
                sb.append("   last error: ").append(err.readText().lineSequence().first()).append('\n')
            }
            // Lists every subfolder, not just chunk_ ones, with the size in bytes of each file.
            session.listFiles { f -> f.isDirectory }?.sortedBy { it.name }?.forEach { chunk ->
                chunk.listFiles()?.sortedBy { it.name }?.forEach { f ->
                    sb.append("   ").append(chunk.name).append('/').append(f.name)
                        .append("  ").append(f.length()).append(" bytes\n")
                }
            }
            sb.append('\n')
        }
        val resolver = ctx.contentResolver
        // MediaStore stores RELATIVE_PATH with a trailing slash, hence the slash in the match;
        // deleting first leaves one report instead of a renamed duplicate.
        resolver.delete(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            "${MediaStore.Files.FileColumns.RELATIVE_PATH}=? AND ${MediaStore.Files.FileColumns.DISPLAY_NAME}=?",
            arrayOf("Documents/Stereo/", "_diagnostics.txt"))
        val values = ContentValues().apply {
            put(MediaStore.Files.FileColumns.DISPLAY_NAME, "_diagnostics.txt")
            put(MediaStore.Files.FileColumns.MIME_TYPE, "text/plain")
            put(MediaStore.Files.FileColumns.RELATIVE_PATH, "Documents/Stereo")
        }
        val uri = resolver.insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values) ?: return
        // The report is written directly, without the IS_PENDING step used for the other outputs.
        resolver.openOutputStream(uri)!!.use { it.write(sb.toString().toByteArray(Charsets.UTF_8)) }
        Log.i(TAG, "diagnostics written (${sessions.size} sessions)")
    }

    /** Publish one session to shared storage. Does not delete recording metadata. */
    fun publishSession(ctx: Context, sessionDir: File) {
        // Only chunk_ subfolders count; a null listing returns before the marker is written.
        val chunks = sessionDir.listFiles { f -> f.isDirectory && f.name.startsWith("chunk_") } ?: return
        // Suffix chunk outputs only when there are several chunks (multi-chunk session).
        chunks.sortedBy { it.name }.forEachIndexed { ci, chunk ->
            val base = sessionDir.name + (if (chunks.size > 1) "_" + "%02d".format(ci) else "")
            val videoRaw = File(chunk, "video.h265")
            val idx = File(chunk, "frames.idx")
            // The MP4 needs both the stream and the index, with a non-empty stream; otherwise only
            // the side files are copied.
            if (videoRaw.exists() && idx.exists() && videoRaw.length() > 0)
                muxToGallery(ctx, videoRaw, idx, "$base.mp4")
            // Documents replica
            publishFile(ctx, File(chunk, "imu.imu"),         base, "imu.csv",         "text/csv")
            publishFile(ctx, File(chunk, "meta.json"),       base, "meta.json",       "application/json")
            publishFile(ctx, File(chunk, "frames.idx"),      base, "frames.idx",      "text/csv")
            publishFile(ctx, File(chunk, "stereo_calibration.bin"), base, "stereo_calibration.bin", "application/octet-stream")
            ensureAndPublishCalJson(ctx, chunk, base)
        }
        // Reached only when no chunk threw, because any exception above leaves this method before
        // this line.
        File(sessionDir, MARKER).writeText("ok")
        Log.i(TAG, "published ${sessionDir.name} (${chunks.size} chunk(s))")
    }

    /** 1:1 HEVC copy into Movies/Stereo + CSD from first AU. */
    private fun muxToGallery(ctx: Context, video: File, framesIdx: File, displayName: String) {
        // The first line is treated as a header; column 2 is the display PTS, column 3 the byte
        // offset and column 4 the sample size inside video.h265.
        val rows = framesIdx.readLines().drop(1).filter { it.isNotBlank() }.map { it.split(",") }
        // Fewer than 5 columns = legacy idx without offset/size columns — skip.
        if (rows.isEmpty() || rows[0].size < 5) {
            Log.w(TAG, "legacy frames.idx (<5 cols), skipping gallery mp4"); return
        }
        // A non-numeric value throws here, and migrate then records the whole session as failed.
        val sizes = rows.map { it[4].toInt() }
        val rawOff = rows.map { it[3].toLong() }
        val rawPts = rows.map { it[2].toLong() } // display PTS
        val pts = ArrayList<Long>(rawPts.size); run {
            // Unwrap 32-bit PTS rollover.
            var wrapOff = 0L
            for (i in rawPts.indices) {
                // Example: a raw PTS of 4294967000 followed by 100 is a rollover because 100 <
                // 4294967000 - 2147483648, so the offset becomes 4294967296 and the second value
                // becomes 4294967396.
                if (i > 0 && rawPts[i] < rawPts[i - 1] - 0x80000000L) wrapOff += 1L shl 32
                pts.add(rawPts[i] + wrapOff)
            }
        }
        // Sample times are written as offsets from the first frame's unwrapped PTS, so the MP4
        // timeline starts at zero.
        val t0 = pts.first()

        RandomAccessFile(video, "r").use {
            // CSD from first AU
            val head = ByteArray(sizes[0]); it.seek(rawOff[0]); it.readFully(head)
            val csd = extractCsd(head) ?: run { Log.w(TAG, "no VPS/SPS/PPS"); return }

            val resolver = ctx.contentResolver
            // Replace any earlier output with the same name.
            try { resolver.delete(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                "${MediaStore.Video.Media.RELATIVE_PATH}=? AND ${MediaStore.Video.Media.DISPLAY_NAME}=?",
                arrayOf("Movies/Stereo/", displayName)) } catch (_: Throwable) {}
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Stereo")
                // IS_PENDING=1 keeps the entry hidden from other apps until it is cleared after
                // the muxer finishes.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
                ?: return
            try {
                resolver.openFileDescriptor(uri, "w")!!.use { pfd ->
                    val muxer = MediaMuxer(pfd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                    try {
                        // csd-0 carries the VPS/SPS/PPS bytes, start codes included, as the HEVC
                        // codec config.
                        val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 1080)
                        fmt.setByteBuffer("csd-0", ByteBuffer.wrap(csd))
                        val track = muxer.addTrack(fmt)
                        muxer.start()
                        val info = MediaCodec.BufferInfo()
                        // One direct buffer sized for the largest sample is reused; each sample is
                        // copied in, and flip sets the limit to that sample's length.
                        val buf = ByteBuffer.allocateDirect(sizes.max())
                        for (i in pts.indices) {
                            buf.clear(); val arr = ByteArray(sizes[i])
                            it.seek(rawOff[i]); it.readFully(arr); buf.put(arr); buf.flip()
                            // The first sample and every IRAP access unit are flagged as key
                            // frames, so players can seek to each one.
                            val flags = if (i == 0 || VideoSink.isIrap(arr)) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                            // Offset 0 and size sizes[i] cover the whole buffer; the presentation
                            // time is pts[i] - t0.
                            info.set(0, sizes[i], pts[i] - t0, flags); muxer.writeSampleData(track, buf, info)
                        }
                        // stop finalizes the MP4, and the finally block releases the muxer even
                        // when a write throws.
                        muxer.stop()
                    } finally {
                        muxer.release()
                    }
                }
                // Finalize only AFTER the mp4 was fully written.
                val done = ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }
                // Clearing IS_PENDING makes the finished video visible to galleries.
                resolver.update(uri, done, null, null)
                Log.i(TAG, "gallery mp4 published: $displayName (${pts.size} frames)")
            } catch (e: Throwable) {
                // A failed write deletes the pending entry and rethrows, so migrate records the
                // error.
                try { resolver.delete(uri, null, null) } catch (_: Throwable) {}
                throw e
            }
        }
    }

    /** Scan Annex B for the FIRST contiguous run of VPS(32)/SPS(33)/PPS(34) NAL units. */
    private fun extractCsd(au: ByteArray): ByteArray? {
        // keeping becomes true at the first parameter-set NAL, and after that any other NAL type
        // ends the scan.
        val group = java.io.ByteArrayOutputStream(); var keeping = false
        var p = 0
        // At least five bytes must remain: up to four start-code bytes plus the NAL header byte.
        while (p + 4 < au.size) {
            // sc is the start-code length: 3 for 00 00 01, 4 for 00 00 00 01, and 0 when no start
            // code begins at p.
            val sc = if (au[p] == 0.toByte() && au[p + 1] == 0.toByte() &&
                (au[p + 2] == 1.toByte() || (au[p + 2] == 0.toByte() && au[p + 3] == 1.toByte())))
                (if (au[p + 2] == 1.toByte()) 3 else 4) else 0
            if (sc == 0) { p++; continue }
            // The HEVC nal_unit_type is bits 1 to 6 of the first header byte: 0x40 gives 32 (VPS),
            // 0x42 gives 33 (SPS) and 0x44 gives 34 (PPS).
            val t = (au[p + sc].toInt() shr 1) and 0x3F
            var q = p + sc + 1
            // Advances q to the next start code, so the current NAL spans from p up to q.
            while (q + 3 < au.size && !(au[q] == 0.toByte() && au[q+1] == 0.toByte() &&
                (au[q+2] == 1.toByte() || (au[q+2] == 0.toByte() && q + 4 < au.size && au[q+3] == 1.toByte())))) q++
            if (q + 3 >= au.size) q = au.size
            // The copy starts at p, so each kept NAL keeps its own start code.
            if (t in 32..34) { group.write(au, p, q - p); keeping = true }
            else if (keeping) break
            p = q
        }
        // Returns null when no parameter set was found.
        return if (keeping) group.toByteArray() else null
    }

    /** Copies [src] into Documents/Stereo/<sessionBase>/, replacing any earlier copy of the same
     *  name; a failed copy is removed again. */
    private fun publishFile(
        ctx: Context, src: File, sessionBase: String, name: String, mime: String
    ) {
        // Missing or empty sources are skipped without creating an entry.
        if (!src.exists() || src.length() == 0L) return
        val resolver = ctx.contentResolver
        // Delete failures are ignored, so a first-time publish is not blocked.
        try { resolver.delete(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            "${MediaStore.Files.FileColumns.RELATIVE_PATH}=? AND ${MediaStore.Files.FileColumns.DISPLAY_NAME}=?",
            arrayOf("Documents/Stereo/$sessionBase/", name)) } catch (_: Throwable) {}
        val values = ContentValues().apply {
            put(MediaStore.Files.FileColumns.DISPLAY_NAME, name)
            put(MediaStore.Files.FileColumns.MIME_TYPE, mime)
            // Each chunk gets its own folder, for example Documents/Stereo/S_01/meta.json.
            put(MediaStore.Files.FileColumns.RELATIVE_PATH, "Documents/Stereo/$sessionBase")
            put(MediaStore.Files.FileColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values) ?: return
        try {
            // Streams the file through a 64 KiB buffer instead of loading it into memory whole.
            resolver.openOutputStream(uri)!!.use { out -> src.inputStream().use { it.copyTo(out, 1 shl 16) } }
            val fin = ContentValues().apply { put(MediaStore.Files.FileColumns.IS_PENDING, 0) }
            resolver.update(uri, fin, null, null)
        } catch (e: Throwable) {
            try { resolver.delete(uri, null, null) } catch (_: Throwable) {}
            throw e
        }
    }
}
