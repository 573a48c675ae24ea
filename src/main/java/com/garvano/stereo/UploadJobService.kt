package com.garvano.stereo

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/**
 * Runs the upload drain when a network is available. Persisted so it
 * survives reboots.
 *
 * The actual work is delegated to [R2Uploader.drainBlocking] on a worker
 * thread. When the worker finishes it asks JobScheduler to reschedule only if
 * work is left over or the job was stopped.
 */
class UploadJobService : JobService() {

    /**
     * Written by onStopJob on the main thread and read by the worker thread, hence volatile.
     */
    @Volatile private var worker: Thread? = null
    @Volatile private var stopped = false

    override fun onStartJob(params: JobParameters?): Boolean {
        // Returning false tells JobScheduler there is no work, so no jobFinished call is expected
        // and nothing is rescheduled.
        if (!R2Uploader.isActive(applicationContext)) return false

        // Skip the periodic sweep outright when there's nothing pending.
        if (params?.jobId == SWEEP_JOB_ID && !R2Uploader.hasPending(applicationContext)) {
            return false
        }

        stopped = false
        // Set before the worker starts so that a schedule() call from this process returns early
        // while the drain is being set up.
        running = true
        worker = Thread({
            val ctx = applicationContext
            var more = false
            try {
                // Restart the dispatcher and repopulate its queue.
                R2Uploader.start(ctx)
                R2Uploader.enqueueAll(ctx)
                // Give the dispatcher a head start before deciding whether to
                // take over ourselves.
                try { Thread.sleep(HANDOFF_WAIT_MS) } catch (_: InterruptedException) {}
                // If the dispatcher is mid-drain it stays authoritative — just wait
                // for it to finish. Otherwise take over (idle dispatcher).
                more = if (R2Uploader.isDraining()) {
                    // Polls every 5 s until the dispatcher goes idle or onStopJob sets stopped. An
                    // interrupt ends the wait early.
                    while (R2Uploader.isDraining() && !stopped) {
                        try { Thread.sleep(5_000) } catch (_: InterruptedException) { break }
                    }
                    R2Uploader.hasPending(ctx)
                } else {
                    // The tag is "job_8801" or "job_8802", or "job_-1" if params is null. The
                    // lambda lets the drain abort once onStopJob has run.
                    R2Uploader.drainBlocking(ctx, MAX_RETRY_ROUNDS, "job_${params?.jobId ?: -1}") {
                        !stopped
                    }
                }
            } catch (t: Throwable) {
                // Any failure counts as leftover work, so the job asks to be retried.
                more = true
                CrashLog.writeException(this, "upload.job", t)
            } finally {
                running = false
                // Passing true asks JobScheduler to reschedule with the backoff set in schedule().
                jobFinished(params, more || stopped)
            }
        }, "r2-upload-job").apply { isDaemon = true }
        worker!!.start()
        // True means work continues on the worker thread, and jobFinished is called from its
        // finally.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        stopped = true
        // Clears the flag so that schedule() is no longer blocked while the worker winds down.
        running = false
        // Reschedule whenever there's work left. (Empty queue ⇒ hasPending
        // false ⇒ no reschedule.)
        return R2Uploader.hasPending(applicationContext)
    }

    companion object {
        private const val JOB_ID = 8801
        // Separate ID for the periodic sweep so it can be scheduled alongside
        // the on-demand job without one overwriting the other in JobScheduler.
        private const val SWEEP_JOB_ID = 8802
        // How many retry rounds one job invocation may run before handing the
        // remainder back to JobScheduler.
        private const val MAX_RETRY_ROUNDS = 8
        // Time given to the dispatcher to pick up work before this job
        // decides whether to wait for it.
        private const val HANDOFF_WAIT_MS = 3_000L
        // 15-min periodic sweep cadence. Android enforces a 15-min minimum
        // for periodic jobs.
        private const val SWEEP_PERIOD_MS = 15L * 60 * 1000L

        /** True while a drain job is running in this process. */
        @Volatile private var running: Boolean = false

        /**
         * Schedule (or refresh) a drain, unless one is already running or
         * nothing is pending.
         */
        fun schedule(ctx: Context) {
            if (!R2Uploader.isActive(ctx)) return
            // A drain is already running for this process.
            if (running) return
            // Don't keep a persisted job alive when there's nothing to drain.
            try {
                if (!R2Uploader.hasPending(ctx)) return
                // Scheduling with JOB_ID replaces any pending on-demand job rather than adding a
                // second one.
                val sched = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
                val info = JobInfo.Builder(JOB_ID, ComponentName(ctx, UploadJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build()
                sched.schedule(info)
            } catch (t: Throwable) {
                CrashLog.writeException(ctx, "upload.job.schedule", t)
            }
        }

        /**
         * Schedule the periodic 15-min sweep, unless it is already pending.
         */
        fun scheduleSweep(ctx: Context) {
            val active = R2Uploader.isActive(ctx)
            try {
                if (!active) return
                val sched = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
                // Avoid rescheduling if the sweep job is already pending.
                if (sched.allPendingJobs.any { it.id == SWEEP_JOB_ID }) return
                val info = JobInfo.Builder(SWEEP_JOB_ID, ComponentName(ctx, UploadJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(SWEEP_PERIOD_MS)
                    .build()
                sched.schedule(info)
                CrashLog.line("UploadJobService", "periodic sweep armed (15 min)")
            } catch (t: Throwable) {
                CrashLog.writeException(ctx, "upload.job.sweep", t)
            }
        }

        /** Cancel the pending on-demand drain job. */
        fun cancel(ctx: Context) {
            try {
                (ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler)?.cancel(JOB_ID)
            } catch (_: Throwable) {}
        }
    }
}
