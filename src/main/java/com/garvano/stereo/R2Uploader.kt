package com.garvano.stereo

import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.util.concurrent.Semaphore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * The upload queue. Cloud (R2) upload is off in this flavor, so the only work
 * is draining worker-bound sessions through [WorkerTransport]: chunk by chunk,
 * then the job, the remote check, the history row, and the local folder goes.
 */
object R2Uploader {

    private const val TAG = "R2Uploader"
    private const val UPLOADED = ".r2_uploaded"
    private const val FAILED = ".r2_upload_failed"
    // Rounds one dispatcher wake-up may run before leftover work goes to the job.
    private const val DISPATCH_ROUNDS = 8
    private const val ROUND_PAUSE_MS = 5_000L

    /** Thrown when the connection went away: the pass stops and nothing is marked failed. */
    class OfflinePause : Exception("offline")

    /** What the module forwards as `onUploadProgress`. */
    data class Progress(
        val session: String? = null,
        val cameraId: String? = null,
        val part: Int = 0,
        val parts: Int = 0,
        val sentBytes: Long = 0L,
        val queued: Int = 0,
        val draining: Boolean = false,
    )

    private val _progress = MutableStateFlow(Progress())
    val progress: StateFlow<Progress> = _progress

    /** Called on every progress change while set (the foreground service's notification). */
    @Volatile var notifier: ((Context) -> Unit)? = null

    private val drainLock = Any()
    @Volatile private var draining = false
    @Volatile private var sentBytes = 0L
    @Volatile private var dispatcher: Thread? = null
    private val wake = Semaphore(0)

    /** True when any worker session exists. */
    fun isActive(ctx: Context): Boolean = WorkerTransport.anySession(ctx)

    /** True when a queued session can still be sent (not refused, not being recorded). */
    fun hasPending(ctx: Context): Boolean = waiting(ctx).isNotEmpty()

    fun isDraining(): Boolean = draining

    /** Start the in-process dispatcher thread unless it already runs. */
    @Synchronized
    fun start(ctx: Context) {
        if (dispatcher?.isAlive == true) return
        val app = ctx.applicationContext ?: ctx
        dispatcher = Thread({
            while (true) {
                try {
                    wake.acquire()
                    wake.drainPermits()
                } catch (_: InterruptedException) {
                    return@Thread
                }
                try {
                    if (drainBlocking(app, DISPATCH_ROUNDS, "dispatcher") { true }) UploadJobService.schedule(app)
                } catch (t: Throwable) {
                    CrashLog.writeException(app, "upload.dispatch", t)
                }
            }
        }, "r2-upload-dispatch").apply { isDaemon = true; start() }
    }

    /** Ask the dispatcher for a pass over every queued session. */
    fun enqueueAll(ctx: Context) {
        start(ctx)
        wake.release()
        notifyQueueChanged(ctx)
    }

    /**
     * Run up to [maxRounds] passes over the queue on the calling thread, one
     * drain at a time in the process. Returns true while work is left.
     */
    fun drainBlocking(ctx: Context, maxRounds: Int, tag: String, keepGoing: () -> Boolean): Boolean =
        synchronized(drainLock) {
            draining = true
            Telemetry.breadcrumb("drain start ($tag)", "upload")
            try {
                drainRounds(ctx, maxRounds, tag, keepGoing)
            } finally {
                draining = false
                WorkerTransport.live = null
                notifyQueueChanged(ctx)
            }
        }

    private fun drainRounds(ctx: Context, maxRounds: Int, tag: String, keepGoing: () -> Boolean): Boolean {
        val online = { keepGoing() && isOnline(ctx) }
        for (round in 1..maxRounds) {
            if (!online()) return hasPending(ctx)
            val queue = waiting(ctx)
            if (queue.isEmpty()) return false
            try {
                for (dir in queue) {
                    if (!keepGoing()) break
                    drainSession(ctx, dir, online)
                }
            } catch (_: OfflinePause) {
                CrashLog.line(TAG, "$tag: paused (offline or stopped) in round $round")
                Telemetry.info("r2.paused", mapOf("tag" to tag, "round" to round))
                return true
            }
            if (!hasPending(ctx)) return false
            if (round < maxRounds) {
                try { Thread.sleep(ROUND_PAUSE_MS) } catch (_: InterruptedException) { break }
            }
        }
        return hasPending(ctx)
    }

    /** Send one session; failures other than [OfflinePause] end only this session's turn. */
    private fun drainSession(ctx: Context, dir: File, online: () -> Boolean) {
        val marker = WorkerTransport.markerOf(dir) ?: return
        sentBytes = 0L
        try {
            for (chunk in chunkDirs(dir)) {
                if (File(chunk, UPLOADED).isFile) continue
                val files = (chunk.listFiles { f -> f.isFile && f.length() > 0 && !f.name.startsWith(".") }
                    ?: emptyArray()).sortedBy { it.name }
                try {
                    WorkerTransport.uploadChunk(ctx, chunk, marker, files, { n ->
                        sentBytes += n
                        notifyQueueChanged(ctx)
                    }, online)
                } catch (p: WorkerTransport.Permanent) {
                    File(chunk, FAILED).writeText(JSONObject().put("error", p.message ?: "refused").toString())
                    Telemetry.warn("r2.chunk_refused", mapOf("session" to dir.name, "chunk" to chunk.name, "error" to p.message))
                    CrashLog.line(TAG, "refused ${dir.name}/${chunk.name}: ${p.message}")
                    notifyQueueChanged(ctx)
                    return
                }
                File(chunk, UPLOADED).writeText(System.currentTimeMillis().toString())
            }
            val jobId = WorkerTransport.ensureJob(ctx, dir, marker)
            if (!WorkerTransport.verifySession(ctx, dir, marker)) {
                // Send again whatever the server lacks on the next pass.
                chunkDirs(dir).forEach { File(it, UPLOADED).delete() }
                return
            }
            WorkerTransport.recordSent(ctx, marker, jobId, Recordings.dirSize(dir))
            Recordings.deleteSession(dir)
            Telemetry.info("r2.session_sent", mapOf("session" to dir.name, "job_id" to jobId))
            CrashLog.line(TAG, "sent ${dir.name} as job $jobId")
            notifyQueueChanged(ctx)
        } catch (o: OfflinePause) {
            throw o
        } catch (p: WorkerTransport.Permanent) {
            // ensureJob has left its failure record.
            CrashLog.line(TAG, "job refused for ${dir.name}: ${p.message}")
        } catch (t: Throwable) {
            Telemetry.exception("r2.session", t)
            CrashLog.line(TAG, "${dir.name} failed this pass: ${t.message}")
        }
    }

    /** The queued sessions that can be sent now. */
    private fun waiting(ctx: Context): List<File> = WorkerTransport.pendingSessions(ctx).filter { dir ->
        val chunks = chunkDirs(dir)
        chunks.isNotEmpty() && chunks.none { File(it, FAILED).isFile } &&
            !File(dir, WorkerTransport.JOB_FAILED).isFile && WorkerTransport.markerOf(dir) != null
    }

    private fun chunkDirs(dir: File): List<File> =
        (dir.listFiles { f -> f.isDirectory && f.name.startsWith("chunk_") } ?: emptyArray()).sortedBy { it.name }

    fun notificationLine(ctx: Context): String =
        WorkerTransport.notificationLine(ctx) ?: "No recordings waiting"

    /** Publish the current progress and refresh the notification. */
    fun notifyQueueChanged(ctx: Context) {
        val live = WorkerTransport.live
        _progress.value = Progress(
            session = live?.session,
            cameraId = live?.cameraId,
            part = live?.part ?: 0,
            parts = live?.parts ?: 0,
            sentBytes = if (live != null) sentBytes else 0L,
            queued = runCatching { WorkerTransport.pendingSessions(ctx).size }.getOrDefault(0),
            draining = draining,
        )
        notifier?.let { n -> runCatching { n(ctx) } }
    }

    @Suppress("DEPRECATION")
    fun isOnline(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.activeNetworkInfo?.isConnected == true
    }
}
