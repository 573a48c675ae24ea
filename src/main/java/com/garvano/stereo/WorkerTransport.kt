package com.garvano.stereo

import android.content.Context

import com.garvano.stereo.engine.BuildConfig
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Token-worker transport for calibration recordings.
 *
 * Routing rule: a session is worker-bound iff it carries a `.calib_worker.json`
 * marker. Its chunks are uploaded to the worker API named in the marker, one
 * job is created per session, and the session is verified remotely before it
 * counts as sent.
 */
object WorkerTransport {

    const val MARKER = ".calib_worker.json"
    const val JOB_FILE = ".job.json"
    const val JOB_FAILED = ".job_failed.json"
    private const val HISTORY_FILE = "calib_queue_history.json"
    private const val HISTORY_KEEP = 50
    const val MAX_SESSIONS = 20
    /**
     * 2 GiB, that is 2,147,483,648 bytes, of queued recordings.
     */
    const val MAX_BYTES = 2L * 1024 * 1024 * 1024

    private const val PART_SIZE = 8L * 1024 * 1024
    /**
     * This equals PART_SIZE, so any multipart file has at least two parts.
     */
    private const val SMALL_MAX = 8L * 1024 * 1024

    private const val CONNECT_TIMEOUT_MS = 20_000
    private const val READ_TIMEOUT_MS = 180_000
    private const val PART_RETRIES = 4
    private const val TAG = "WorkerTransport"
    private val lock = Any()
    /**
     * Timestamps are always written in UTC with a literal Z suffix.
     */
    private val ISO_DATE = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** Progress of the session currently uploading, or null when none is. */
    @Volatile var live: Live? = null

    data class Live(val session: String, val cameraId: String, val part: Int, val parts: Int)

    // ── routing ──────────────────────────────────────────────────────────

    fun isWorkerSession(sessionDir: File): Boolean = File(sessionDir, MARKER).isFile

    /** Cheap predicate for service startup — stops at the first routed session. */
    fun anySession(ctx: Context): Boolean = runCatching {
        // Any error while listing is treated as "no sessions".
        Recordings.sessionDirs(ctx).any { isWorkerSession(it) }
    }.getOrDefault(false)

    /** Everything a worker session's marker declares. */
    class Marker(
        val apiBase: String,
        val tokenRef: String,
        val deviceId: String,
        val session: String,
        val cameraId: String,
        /** The job block to forward; null means only the default job fields
         *  are sent. */
        val job: JSONObject?,
    )

    /**
     * The marker, or null when this is not a worker session. Unparseable
     * markers return null but are logged, so a rejected marker does not
     * disappear silently.
     */
    fun markerOf(sessionDir: File): Marker? = try {
        val f = File(sessionDir, MARKER)
        if (!f.isFile) null else {
            parseMarker(JSONObject(f.readText()), sessionDir.name)
        }
    } catch (t: Throwable) {
        // The failure is logged before returning null, so a rejected marker leaves a trace.
        CrashLog.line(TAG, "unreadable marker in ${sessionDir.name}: ${t.message}")
        null
    }

    /** Raises on the first malformed field or a session that does not match
     *  the folder. */
    private fun parseMarker(j: JSONObject, sessionName: String): Marker {
        // Trailing slashes are trimmed because every request appends a path that starts with '/'.
        val apiBase = j.optString("api_base").trimEnd('/')
        // Only the scheme prefix is checked here.
        require("^https://".toRegex().containsMatchIn(apiBase)) { "api_base must be an https URL" }
        val tokenRef = j.optString("token_ref")
        require("^[a-z][a-z0-9_-]{0,31}$".toRegex().matches(tokenRef)) { "token_ref is missing" }
        val deviceId = j.optString("device_id")
        require("^[A-Za-z0-9_-]{4,64}$".toRegex().matches(deviceId)) { "device_id is missing" }
        // A marker with no session takes the folder name, so it always passes the match below.
        val markerSession = j.optString("session").ifBlank { sessionName }
        require(markerSession == sessionName) { "marker session does not match the folder" }
        // YC followed by 12 or 13 digits, or an OR[BS]-nnnnnn label
        val cameraId = j.optString("camera_id")
        require("^(YC\\d{12,13}|OR[BS]-\\d{6})$".toRegex().matches(cameraId)) { "camera_id is missing" }
        return Marker(apiBase, tokenRef, deviceId, markerSession, cameraId, j.optJSONObject("job"))
    }

    /** Validate then write the marker, stamped with the time it was written. */
    @Throws(IOException::class, JSONException::class)
    fun writeMarker(sessionDir: File, markerJson: String) {
        val j = JSONObject(markerJson)
        // Validation runs before anything is written, so a rejected marker leaves no file behind.
        parseMarker(j, sessionDir.name)
        j.put("marked_at", isoNow())
        File(sessionDir, MARKER).writeText(j.toString())
    }

    // ── upload stage ─────────────────────────────────────────────────────

    /** A terminal refusal: retrying will not help. */
    class Permanent(message: String) : Exception(message)

    /**
     * Upload one chunk's files under the session's calibration prefix. Files
     * whose remote size already matches the local one are not sent again.
     */
    @Throws(R2Uploader.OfflinePause::class, Permanent::class, IOException::class)
    fun uploadChunk(
        ctx: Context,
        chunkDir: File,
        marker: Marker,
        files: List<File>,
        addSent: (Long) -> Unit,
        online: () -> Boolean,
    ) {
        val sessionDir = chunkDir.parentFile ?: throw IOException("chunk has no session")
        /**
         * With no token for this tokenRef, no request can succeed, so the refusal is Permanent.
         */
        val token = TokenStore.get(ctx, marker.tokenRef)
            ?: throw Permanent("No access code on this phone for this recording")
        val http = Http(marker.apiBase, token)
        /**
         * Totals are recounted from disk on each call, so files settled earlier count as done.
         */
        val total = sessionParts(sessionDir)
        var done = sessionPartsDone(sessionDir)
        fun publish() { live = Live(marker.session, marker.cameraId, done, total) }
        publish()
        R2Uploader.notifyQueueChanged(ctx)

        /**
         * This key layout must stay identical to the one verifySession builds, or verification
         * never finds the files.
         */
        val sessionPrefix = "calibration/uploads/${marker.deviceId}/${marker.session}/${chunkDir.name}"
        for (f in files) {
            val key = "$sessionPrefix/${f.name}"
            // A file of exactly SMALL_MAX bytes still goes through the single PUT. Only larger
            // files are split.
            if (f.length() > SMALL_MAX) {
                uploadMultipart(http, key, f, addSent, online) { done += 1; publish() }
            } else {
                // The connection is checked before each small file. Multipart uploads check it
                // before each part instead.
                if (!online()) throw R2Uploader.OfflinePause()
                uploadSmall(http, key, f, addSent)
                done += 1
                publish()
            }
        }
    }

    private fun uploadSmall(http: Http, key: String, f: File, sent: (Long) -> Unit) {
        val remote = http.stat(key)
        if (remote == null || remote != f.length()) {
            retrying("small ${f.name}") {
                val r = http.send(
                    "PUT", "/v1/uploads/small?key=${enc(key)}",
                    "application/octet-stream", f.length(),
                ) { out -> f.inputStream().use { it.copyTo(out) } }
                r.requireOk("PUT ${f.name}")
            }
            // Counted once after the PUT succeeds, not per attempt.
            sent(f.length())
        } else {
            // already on the server: still count it as sent
            sent(f.length())
        }
    }

    private fun uploadMultipart(
        http: Http, key: String, f: File, sent: (Long) -> Unit, stillOnline: () -> Boolean, part: () -> Unit,
    ) {
        // An upload the server no longer knows fails every part and the
        // completion; drop the saved state and start a fresh upload from zero.
        try {
            uploadMultipartOnce(http, key, f, sent, stillOnline, part)
        } catch (t: Throwable) {
            // Only a server-side "cannot resume" error restarts, and only once. A second failure
            // from the fresh upload propagates.
            if (!isDeadUpload(t)) throw t
            // Deleting the sidecar makes the next attempt find no state and create a new upload
            // id.
            File(f.parentFile, sidecarName(f)).delete()
            Telemetry.warn("worker.mpu_restart", mapOf("key" to key, "reason" to (t.message ?: "")))
            CrashLog.line(TAG, "stale upload for ${f.name}: restarting from scratch")
            uploadMultipartOnce(http, key, f, sent, stillOnline, part)
        }
    }

    private fun uploadMultipartOnce(
        http: Http, key: String, f: File, sent: (Long) -> Unit, stillOnline: () -> Boolean, part: () -> Unit,
    ) {
        val remote = http.stat(key)
        if (remote == null || remote != f.length()) {
            val sidecar = File(f.parentFile, sidecarName(f))
            // A saved upload is reused only when both key and local length still match; a file
            // whose size changed starts a new upload rather than mixing parts from two versions.
            var st = readState(sidecar)?.takeIf { it.key == key && it.len == f.length() }
            if (st != null) {
                // Ceiling division: a 17 MiB file at 8 MiB per part gives 3 parts.
                val partsTotal = ((st.len + st.partSize - 1) / st.partSize).toInt()
                Telemetry.info(
                    "worker.resumed",
                    mapOf("key" to key, "done_parts" to st.parts.size, "total_parts" to partsTotal),
                )
                // count the bytes of parts already received before resuming
                var recovered = 0L
                // Part n covers bytes from (n-1)*partSize, and the last part is shorter. With len
                // 20 MiB and partSize 8 MiB, part 3 counts min(8, 20-16) = 4 MiB.
                for (n in st.parts.keys) recovered += minOf(st.partSize, st.len - (n - 1) * st.partSize)
                sent(recovered)
            }

            if (st == null) {
                st = retrying("create ${f.name}") {
                    val r = http.json("POST", "/v1/uploads/create", JSONObject().put("key", key))
                    r.requireOk("create ${f.name}")
                    JSONObject(r.body).getString("upload_id")
                }.let { MpuState(key, it, PART_SIZE, f.length(), LinkedHashMap()) }
                writeState(sidecar, st)
            }
            val state = st!!
            // Use the part size saved with the upload rather than PART_SIZE, so a resumed upload
            // keeps the part boundaries it started with.
            val partSize = state.partSize
            val partsTotal = ((state.len + partSize - 1) / partSize).toInt()

            RandomAccessFile(f, "r").use { raf ->
                for (n in 1..partsTotal) {
                    if (n in state.parts) continue
                    if (!stillOnline()) throw R2Uploader.OfflinePause()
                    val off = (n - 1) * partSize
                    val len = minOf(partSize, state.len - off)
                    // the range is re-read on every attempt, so a failed part
                    // can be resent as is
                    val etag = retrying("part $n ${f.name}") {
                        val r = http.send(
                            "PUT",
                            "/v1/uploads/part?key=${enc(key)}&upload_id=${enc(state.uploadId)}&part=$n",
                            "application/octet-stream", len,
                        ) { out ->
                            raf.seek(off)
                            val buf = ByteArray(65536)
                            var remaining = len
                            while (remaining > 0L) {
                                val read = raf.read(buf, 0, minOf(65536L, remaining).toInt())
                                if (read < 0) break
                                out.write(buf, 0, read)
                                remaining -= read
                            }
                        }
                        r.requireOk("part $n")
                        // the etag may arrive in the body as well as the header
                        runCatching { JSONObject(r.body).optString("etag") }.getOrNull()
                            ?.takeIf { it.isNotBlank() }
                            ?: r.etag
                            ?: throw IllegalStateException("part $n: no etag")
                    }
                    // Save the state after every accepted part so that a restart resumes after
                    // this part instead of resending it.
                    state.parts[n] = etag
                    writeState(sidecar, state)
                    sent(len)
                    part()
                    Telemetry.breadcrumb("worker part $n/$partsTotal ${f.name}", "worker")
                }
            }

            retrying("complete ${f.name}") {
                val arr = JSONArray()
                // Parts go to complete in ascending part order, whatever order they were recorded
                // in.
                for ((n, e) in state.parts.toSortedMap()) arr.put(JSONObject().put("part", n).put("etag", e))
                val body = JSONObject().put("key", key).put("upload_id", state.uploadId).put("parts", arr)
                http.json("POST", "/v1/uploads/complete", body).requireOk("complete ${f.name}")
            }
            sidecar.delete()
        } else {
            // already complete on the server: drop any leftover state and count it
            File(f.parentFile, sidecarName(f)).delete()
            sent(f.length())
            // Report the same number of parts that sessionParts counts for this file, so progress
            // reaches its total.
            repeat(partCount(f.length())) { part() }
        }
    }

    /** The server rejected the upload as one it cannot resume. */
    private fun isDeadUpload(t: Throwable): Boolean {
        val m = t.message ?: return false
        return m.contains("part_rejected") || m.contains("complete_rejected") ||
            m.contains("NoSuchUpload") || m.contains("InvalidPart")
    }

    // ── job stage ────────────────────────────────────────────────────────

    /**
     * Return the session's job id, creating it once. The id is kept in
     * `.job.json` on the session itself.
     */
    @Throws(Permanent::class, IOException::class, JSONException::class)
    fun ensureJob(ctx: Context, sessionDir: File, marker: Marker): String {
        val jobFile = File(sessionDir, JOB_FILE)
        if (jobFile.isFile) {
            try {
                // A missing job_id throws and the receipt is deleted. A blank one falls through
                // and a new job is created without deleting it.
                val id = JSONObject(jobFile.readText()).getString("job_id")
                if (id.isNotBlank()) return id
            } catch (t: Throwable) {
                // an unreadable receipt carries no usable id: create again
                jobFile.delete()
            }
        }
        // a refused job stays refused until retryAll clears the record
        File(sessionDir, JOB_FAILED).takeIf { it.isFile }?.let { throw Permanent(failReason(it)) }

        val token = TokenStore.get(ctx, marker.tokenRef)
            ?: throw Permanent("No access code on this phone for this recording")
        val http = Http(marker.apiBase, token)
        // Only chunk_ directories count, and the number is sent in the job.
        val chunks = sessionDir.listFiles { f -> f.isDirectory && f.name.startsWith("chunk_") }?.size ?: 0
        require(chunks > 0) { "session has no chunks" }

        // Work on a copy so that the puts below do not change marker.job.
        val job = JSONObject(marker.job?.toString() ?: "{}")
        // device_id, session and chunks always overwrite whatever the job block declares. mode,
        // app_version and camera are only defaults.
        job.put("device_id", marker.deviceId)
        job.put("session", marker.session)
        job.put("chunks", chunks)
        if (!job.has("mode")) job.put("mode", "full")
        if (!job.has("app_version")) job.put("app_version", BuildConfig.VERSION_NAME)
        if (!job.has("camera")) job.put("camera", JSONObject().put("camera_id", marker.cameraId))

        val jobId = try {
            retrying("job ${marker.session}") {
                val r = http.json("POST", "/v1/jobs", job)
                r.requireOk("job")
                JSONObject(r.body).getString("job_id")
            }
        } catch (p: Permanent) {
            // Only a Permanent refusal leaves a failure record. Transient failures propagate
            // without one, so the next pass tries again.
            File(sessionDir, JOB_FAILED).writeText(
                JSONObject().put("failed_at", isoNow())
                    .put("error", p.message ?: "refused").toString(),
            )
            throw p
        }
        // The receipt is written before the failure record is removed, so a crash between the two
        // never loses the job id.
        jobFile.writeText(
            JSONObject().put("job_id", jobId).put("created_at", isoNow())
                .put("camera_id", marker.cameraId).toString()
        )
        File(sessionDir, JOB_FAILED).delete()
        Telemetry.info("worker.job_created", mapOf("session" to marker.session, "camera_id" to marker.cameraId, "job_id" to jobId))
        CrashLog.line(TAG, "job $jobId for ${marker.session} (${marker.cameraId})")
        R2Uploader.notifyQueueChanged(ctx)
        return jobId
    }

    // ── cleanup stage ────────────────────────────────────────────────────

    /** True only when *every* file answers `stat` at its exact length. */
    fun verifySession(ctx: Context, sessionDir: File, marker: Marker): Boolean {
        val token = TokenStore.get(ctx, marker.tokenRef) ?: return false
        val http = Http(marker.apiBase, token)
        // An unlistable session counts as not verified.
        val chunks = sessionDir.listFiles { f -> f.isDirectory && f.name.startsWith("chunk_") } ?: return false
        for (c in chunks) {
            // A chunk that cannot be listed is skipped. Empty files and dot files are never
            // uploaded, so they are not checked.
            val files = c.listFiles { f -> f.isFile && f.length() > 0 && !f.name.startsWith(".") } ?: continue
            for (f in files) {
                val key = "calibration/uploads/${marker.deviceId}/${marker.session}/${c.name}/${f.name}"
                // A failed stat counts as missing, so the local copy is kept.
                val remote = runCatching { http.stat(key) }.getOrNull()
                if (remote != f.length()) {
                    Telemetry.warn(
                        "worker.verify_failed",
                        mapOf("session" to marker.session, "file" to f.name, "local_bytes" to f.length(), "remote_bytes" to (remote ?: -1L)),
                    )
                    CrashLog.line(TAG, "verify failed ${c.name}/${f.name} local=${f.length()} remote=$remote; keeping local");
                    return false
                }
            }
        }
        return true
    }

    /** Record a sent session in the history, keeping the last 50 rows, and
     *  clear the live progress. */
    @Throws(JSONException::class)
    fun recordSent(ctx: Context, marker: Marker, jobId: String, bytes: Long) {
        synchronized(lock) {
            val history = history(ctx)
            history.put(
                JSONObject()
                    .put("session", marker.session)
                    .put("camera_id", marker.cameraId)
                    .put("job_id", jobId)
                    .put("sent_at", System.currentTimeMillis())
                    .put("bytes", bytes),
            )
            val keep = JSONArray()
            // Keep the newest HISTORY_KEEP rows. With 51 rows, indices 1..50 are kept.
            for (i in maxOf(0, history.length() - HISTORY_KEEP) until history.length()) {
                keep.put(history.getJSONObject(i))
            }
            // A failed history write is logged and not thrown, so the caller still treats the
            // session as sent.
            runCatching { File(ctx.filesDir, HISTORY_FILE).writeText(keep.toString()) }
                .onFailure { CrashLog.writeException(ctx, "worker.history", it) }
        }
        // Live progress is cleared outside the lock.
        live = null
        R2Uploader.notifyQueueChanged(ctx)
    }

    private fun history(ctx: Context): JSONArray =
        runCatching { File(ctx.filesDir, HISTORY_FILE).takeIf { it.isFile }?.let { JSONArray(it.readText()) } }.getOrNull()
            ?: JSONArray()

    // ── queue surfaces: card, notification, retry ────────────────────────

    /** Worker sessions currently queued, oldest first, skipping the session
     *  being recorded right now. */
    fun pendingSessions(ctx: Context): List<File> =
        Recordings.sessionDirs(ctx)
            .filter { isWorkerSession(it) && !Recordings.isActive(it) }
            .sortedBy { it.name }

    /**
     * Everything the queue card needs in one read of the recordings dir:
     * a row per queued session, the most recent sent rows, and the queue's
     * totals.
     */
    fun queueSnapshot(ctx: Context): Map<String, Any?> {
        val pending = pendingSessions(ctx)
        val live = WorkerTransport.live
        var queuedBytes = 0L
        val rows = ArrayList<Map<String, Any?>>()
        for (dir in pending) {
            val marker = markerOf(dir) ?: continue
            val bytes = Recordings.dirSize(dir)
            queuedBytes += bytes
            val chunks = dir.listFiles { f -> f.isDirectory && f.name.startsWith("chunk_") } ?: emptyArray()
            // A failed chunk marks the whole session as failed, with that chunk's reason.
            val failedChunk = chunks.firstOrNull { java.io.File(it, ".r2_upload_failed").isFile }
            // `all {}` is vacuously true for no chunks, so a session without
            // any chunk yet must not read as uploaded
            val uploaded = chunks.isNotEmpty() && chunks.all { java.io.File(it, ".r2_uploaded").isFile }
            val failed = File(dir, JOB_FAILED).takeIf { it.isFile }
            val parts = sessionParts(dir)
            var part = sessionPartsDone(dir)
            val state: String
            val reason: String?
            when {
                live != null && live.session == dir.name -> {
                    state = "sending"; part = live.part; reason = null
                }
                failedChunk != null -> {
                    state = "failed"
                    reason = failReason(java.io.File(failedChunk, ".r2_upload_failed"))
                }
                failed != null -> {
                    state = "failed"; reason = failReason(failed)
                }
                // Every chunk is uploaded but the session is still queued, so it shows as sending
                // at its full part count.
                uploaded -> { state = "sending"; part = parts; reason = null }
                else -> { state = "waiting"; reason = null }
            }
            rows.add(
                mapOf(
                    "session" to dir.name,
                    "cameraId" to marker.cameraId,
                    "state" to state,
                    "part" to part,
                    "parts" to parts,
                    "reason" to reason,
                    "bytes" to bytes,
                    "updatedAt" to (Recordings.parsePublic(dir.name)?.time ?: dir.lastModified()),
                    "jobId" to File(dir, JOB_FILE).takeIf { it.isFile }?.let {
                        runCatching { JSONObject(it.readText()).optString("job_id") }.getOrNull()
                    },
                ),
            )
        }
        // the ten most recent "sent" rows from the history
        val hist = history(ctx)
        var lastSentAt: Long? = null
        // Walk newest first. lastSentAt takes the maximum over every row, not only the ten that
        // are shown.
        for (i in hist.length() - 1 downTo 0) {
            val e = hist.getJSONObject(i)
            val sentAt = e.optLong("sent_at")
            if (lastSentAt == null || sentAt > lastSentAt) lastSentAt = sentAt
            // hist.length() - i runs 1, 2, … from the newest row, so only the last ten rows become
            // entries.
            if (hist.length() - i <= 10) {
                val jid = e.optString("job_id").takeIf { it.isNotBlank() }
                rows.add(
                    mapOf(
                        "session" to e.optString("session"),
                        "cameraId" to e.optString("camera_id"),
                        "state" to "sent",
                        "part" to 0,
                        "parts" to 0,
                        "reason" to null,
                        "bytes" to e.optLong("bytes"),
                        "updatedAt" to sentAt,
                        "jobId" to jid,
                    ),
                )
            }
        }
        return mapOf(
            "full" to (pending.size >= MAX_SESSIONS || queuedBytes >= MAX_BYTES),
            "count" to pending.size,
            "bytes" to queuedBytes,
            "online" to R2Uploader.isOnline(ctx),
            "draining" to R2Uploader.isDraining(),
            "lastSentAt" to lastSentAt,
            "sessions" to rows,
        )
    }

    /**
     * The notification line while worker sessions are queued, naming the
     * camera whose recording goes next; null when nothing is queued.
     */
    fun notificationLine(ctx: Context): String? {
        val pending = pendingSessions(ctx)
        if (pending.isEmpty()) return null
        // The camera of the upload in progress wins. Otherwise it is the first pending session
        // with a readable marker.
        val camera = live?.cameraId ?: pending.firstNotNullOfOrNull { markerOf(it)?.cameraId }
        val n = pending.size
        // For example: "Sending 1 recording" or "Sending 3 recordings".
        return "Sending $n recording${if (n == 1) "" else "s"}" +
            (camera?.let { ", $it next" } ?: "")
    }

    /**
     * Make every failed file of every worker session eligible immediately.
     * Returns how many sessions had a failure record cleared.
     */
    fun retryAll(ctx: Context): Int {
        var reset = 0
        for (dir in pendingSessions(ctx)) {
            // delete() returns true only when a record existed, so only sessions that really had
            // one are counted.
            var changed = File(dir, JOB_FAILED).delete()
            dir.listFiles { f -> f.isDirectory && f.name.startsWith("chunk_") }?.forEach { c ->
                if (File(c, ".r2_upload_failed").delete()) changed = true
            }
            if (changed) reset += 1
        }
        // The queue is enqueued again even when nothing was cleared.
        R2Uploader.enqueueAll(ctx)
        return reset
    }

    /** A short operator-facing reason, never the raw body. */
    private fun failReason(f: File): String {
        val msg = runCatching { JSONObject(f.readText()).optString("error") }.getOrDefault("")
        return plainReason(msg)
    }

    private fun plainReason(msg: String): String = when {
        // Access-code refusals are matched before the generic 4xx rule, which would also match
        // "HTTP 401".
        msg.contains("access code", ignoreCase = true) || msg.contains("HTTP 401") || msg.contains("HTTP 403") ->
            "the access code was refused"
        msg.contains("HTTP 4") -> "the server refused it"
        msg.isBlank() -> "the server refused it"
        else -> msg.take(80)
    }

    // ── shared primitives ────────────────────────────────────────────────

    private class Reply(val code: Int, val body: String, val etag: String?) {
        fun requireOk(what: String) {
            if (code !in 200..299) {
                // surface the server's message when it sends one
                val msg = runCatching { JSONObject(body).optString("error").takeIf { it.isNotBlank() } }.getOrNull()
                val text = "$what HTTP $code ${msg ?: body.take(160)}"
                // a 4xx other than timeout, conflict or rate limit is final
                if (code in 400..499 && code !in listOf(408, 409, 429)) throw Permanent(text)
                error(text)
            }
        }
    }

    private class Http(private val base: String, private val token: String) {
        fun stat(key: String): Long? {
            val r = send("GET", "/v1/uploads/stat?key=${enc(key)}", null, 0L, null)
            // Any non-2xx stat reply reads as "not on the server", so the file is sent again.
            if (r.code !in 200..299) return null
            return try {
                val j = JSONObject(r.body)
                // exists=false and an unparseable body both count as absent.
                if (j.optBoolean("exists")) j.optLong("size") else null
            } catch (_: Throwable) { null }
        }

        fun json(method: String, path: String, body: JSONObject): Reply {
            val bytes = body.toString().toByteArray()
            return send(method, path, "application/json", bytes.size.toLong()) { it.write(bytes) }
        }

        fun send(
            method: String, path: String, ctype: String?, bodyLen: Long,
            body: ((OutputStream) -> Unit)?,
        ): Reply {
            val conn = (URL("$base$path").openConnection() as HttpURLConnection)
            conn.requestMethod = method
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("User-Agent", "OpenRobotCalibrate/native ${BuildConfig.VERSION_NAME}")
            conn.setRequestProperty("Accept", "application/json")
            // ask for an uncompressed reply
            conn.setRequestProperty("Accept-Encoding", "identity")
            if (ctype != null) conn.setRequestProperty("Content-Type", ctype)
            if (body != null) {
                conn.doOutput = true
                // With fixed-length streaming, the body must write exactly bodyLen bytes.
                conn.setFixedLengthStreamingMode(bodyLen)
            }
            try {
                if (body != null) conn.outputStream.use { body(it) }
                val code = conn.responseCode
                // errorStream can be null, and then the body is empty.
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.readText().orEmpty()
                return Reply(code, text, conn.getHeaderField("ETag"))
            } finally {
                // The connection is disconnected on every path, including a failed write.
                conn.disconnect()
            }
        }
    }

    /**
     * This is the resumable multipart state. parts maps each part number to its etag and is saved
     * in the sidecar after every part.
     */
    private data class MpuState(
        val key: String, val uploadId: String, val partSize: Long, val len: Long,
        val parts: LinkedHashMap<Int, String>,
    )

    /**
     * Files up to SMALL_MAX count as one part. A 20 MiB file is (20 + 8 - 1) / 8 = 3 parts.
     */
    private fun partCount(len: Long): Int =
        if (len > SMALL_MAX) ((len + PART_SIZE - 1) / PART_SIZE).toInt() else 1

    private fun sessionFiles(sessionDir: File): List<Pair<File, File>> =
        (sessionDir.listFiles { f -> f.isDirectory && f.name.startsWith("chunk_") } ?: emptyArray())
            .sortedBy { it.name }
            .flatMap { c ->
                (c.listFiles { f -> f.isFile && f.length() > 0 && !f.name.startsWith(".") } ?: emptyArray())
                    .map { c to it }
            }

    /** Upload parts needed for this session, counted the same way as every
     *  multipart upload. */
    fun sessionParts(sessionDir: File): Int = sessionFiles(sessionDir).sumOf { (_, f) ->
        partCount(f.length())
    }

    /** Upload parts already settled for this session. A small file is one part;
     *  a completed multipart file counts every part in that same file, not one
     *  part for the whole chunk. */
    fun sessionPartsDone(sessionDir: File): Int = sessionFiles(sessionDir).sumOf { (chunk, f) ->
        when {
            // A chunk marked uploaded counts every part of every file in it.
            File(chunk, ".r2_uploaded").isFile -> partCount(f.length())
            // A multipart file still in progress counts the parts recorded in its sidecar. A small
            // file counts nothing until its chunk is marked.
            f.length() > SMALL_MAX -> readState(File(chunk, sidecarName(f)))?.parts?.size ?: 0
            else -> 0
        }
    }

    /**
     * Runs at most PART_RETRIES attempts. The sleeps between them are 1.5 s, 3 s, 4.5 s and 6 s,
     * capped at 6 s.
     */
    private fun <T> retrying(what: String, block: () -> T): T {
        var last: Throwable? = null
        var backoffMs = 1_500L
        for (attempt in 1..PART_RETRIES) {
            try {
                return block()
            } catch (p: Permanent) {
                throw p
            } catch (o: R2Uploader.OfflinePause) {
                // never retried
                throw o
            } catch (t: Throwable) {
                last = t
                // An error is transient if it is any IOException, or if its message carries HTTP
                // 5xx, 408 or 429. Anything else is rethrown on the first attempt.
                val transient = t is IOException || Regex("HTTP (5\\d\\d|408|429)")
                    .containsMatchIn(t.message ?: "")
                Telemetry.warn("worker.attempt_failed", mapOf(
                    "what" to what, "attempt" to attempt, "transient" to transient,
                    "error_type" to t::class.java.simpleName,
                    "error" to (t.message ?: "").take(240),
                ))
                if (!transient) throw t
                // An interrupt during backoff ends the loop with the last error.
                try { Thread.sleep(backoffMs.coerceAtMost(6_000)); backoffMs += 1_500 } catch (_: InterruptedException) { throw t }
            }
        }
        // last is always set once the loop has run, so the fallback only guards the type.
        throw last ?: IllegalStateException("$what failed")
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun sidecarName(f: File): String = ".wk_mpu_${f.name}.json"

    /**
     * A sidecar that is missing or corrupt gives null, which makes the caller create a new upload.
     */
    private fun readState(f: File): MpuState? = try {
        if (!f.exists()) null else {
            val j = JSONObject(f.readText())
            val parts = LinkedHashMap<Int, String>()
            val pj = j.getJSONObject("parts")
            // JSON object keys are strings, so part numbers are parsed back to Int here.
            for (k in pj.keys()) parts[k.toInt()] = pj.getString(k)
            MpuState(j.getString("key"), j.getString("uploadId"), j.getLong("partSize"), j.getLong("len"), parts)
        }
    } catch (_: Throwable) { null }

    private fun writeState(f: File, s: MpuState) {
        runCatching {
            val pj = JSONObject()
            for ((n, e) in s.parts) pj.put(n.toString(), e)
            f.writeText(
                JSONObject().put("key", s.key).put("uploadId", s.uploadId)
                    .put("partSize", s.partSize).put("len", s.len).put("parts", pj).toString()
            )
        }
        // a failed sidecar write is recoverable (a part is resent from the
        // range; complete is retried)
    }

    private fun isoNow(): String = ISO_DATE.format(Date())
}
