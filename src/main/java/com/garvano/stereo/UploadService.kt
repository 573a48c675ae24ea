package com.garvano.stereo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import com.garvano.stereo.engine.R

/**
 * Foreground service that owns an active upload burst.
 *
 * Holds a foreground notification and a partial wake lock while it pumps the
 * R2Uploader queue, then stops itself. Leftover work is handed to
 * [UploadJobService]. Bounded: one drain pass per kick (plus one more pass per
 * kick that arrives mid-drain).
 */
class UploadService : Service() {

    /**
     * Read on the main thread in onStartCommand and cleared on the drain thread, hence volatile.
     */
    @Volatile private var draining = false
    // A start arriving while a drain is running sets this so the drain loops
    // once more after the current pass.
    @Volatile private var rekick = false
    private var wake: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promote to FGS *first* — Android throws if start is not preceded by
        // startForeground within a few seconds of receiving it.
        startForegroundSafe()
        // Keep the "Uploading…" notification live while we own the drain
        // (cleared in the drain's finally).
        R2Uploader.notifier = { c -> updateNotification(c) }
        // startForeground has already run above, so a start that only sets rekick still meets the
        // foreground-start deadline.
        if (draining) {
            // A drain is already running: request one more full pass instead
            // of starting a second drain.
            rekick = true
            return START_NOT_STICKY
        }
        // Set on the main thread before the drain thread starts, so the next onStartCommand is
        // certain to see it.
        draining = true
        rekick = false
        acquireWake()

        Thread({
            val ctx = applicationContext
            // Starts true so that a failure before the first pass completes still schedules the
            // job fallback.
            var more = true
            try {
                do {
                    // Cleared before each pass, so only kicks that arrive during this pass cause
                    // another one.
                    rekick = false
                    more = R2Uploader.drainBlocking(ctx, MAX_RETRY_ROUNDS, "foreground_service") { true }
                    if (rekick) {
                        try { Thread.sleep(500) } catch (_: InterruptedException) { break }
                    }
                } while (rekick)
            } catch (t: Throwable) {
                CrashLog.writeException(this, "upload.drain", t)
            } finally {
                // Cleared before the notifier is dropped, so late callbacks make
                // updateNotification return without reposting.
                draining = false
                R2Uploader.notifier = null
                releaseWake()
                // If there's leftover work and we stop now, schedule the
                // network-aware retry so we don't lose the tail.
                try {
                    // hasPending is checked again because items may have been queued after the
                    // last pass finished.
                    if (more || R2Uploader.hasPending(ctx)) {
                        UploadJobService.schedule(ctx)
                    } else {
                        // Queue drained — never leave a persisted job behind.
                        UploadJobService.cancel(ctx)
                    }
                } catch (_: Throwable) {}
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }, "r2-upload-drain").apply { isDaemon = true }.start()

        // Don't auto-restart on death.
        return START_NOT_STICKY
    }

    /** Single partial wake lock for the lifetime of one drain pass. Released in
     *  the drain thread's finally. No-op if already held. */
    private fun acquireWake() {
        val held = wake?.let { it.isHeld } ?: false
        if (held) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val w = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "stereo:upload")
            // Not reference counted, so a single release frees the lock however many times it was
            // acquired.
            w.setReferenceCounted(false)
            // Hard ceiling so we can never hold the lock forever even if the
            // drain thread wedges in a way that bypasses the finally.
            w.acquire(60L * 60L * 1000L)
            wake = w
        } catch (_: Throwable) {}
    }

    private fun releaseWake() {
        try {
            val held = wake?.let { it.isHeld } ?: false
            if (held) wake?.release()
        } catch (_: Throwable) {}
        wake = null
    }

    private fun buildNotification(ctx: Context): Notification = Notification.Builder(this, CHANNEL)
        .setContentTitle("Uploading recordings")
        .setContentText(R2Uploader.notificationLine(ctx))
        .setSmallIcon(R.drawable.ic_stat_stereo)
        .setOngoing(true)
        .build()

    private fun startForegroundSafe() {
        val nm = getSystemService(NotificationManager::class.java)
        // Notification channels exist only on API 26 and later. Creating one with an existing ID
        // does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Uploading", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val ctx = applicationContext
        val n = buildNotification(ctx)
        // On API 34 and later, startForeground must be given a foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    private fun updateNotification(ctx: Context) {
        // Stops progress callbacks from re-posting the notification after stopForeground has
        // removed it.
        if (!draining) return
        try {
            val nm = getSystemService(NotificationManager::class.java)
            nm.notify(NOTIF_ID, buildNotification(ctx))
        } catch (_: Throwable) {}
    }

    companion object {
        private const val CHANNEL = "stereo_upload"
        /**
         * startForeground requires a non-zero notification ID.
         */
        private const val NOTIF_ID = 2
        // How many retry rounds one FGS kick may run.
        private const val MAX_RETRY_ROUNDS = 40

        fun kick(ctx: Context) {
            try {
                // On API 31 and later this throws when the app is not allowed to start a
                // foreground service from the background.
                ctx.startForegroundService(Intent(ctx, UploadService::class.java))
            } catch (t: Throwable) {
                // Foreground start refused: don't propagate, fall back to the
                // network-aware JobScheduler drain instead.
                CrashLog.line("UploadService", "foreground start refused (${t.javaClass.simpleName}) — falling back to job")
                Telemetry.warn("r2.fgs_refused", mapOf("error" to t.javaClass.simpleName))
                try {
                    UploadJobService.schedule(ctx)
                } catch (t2: Throwable) {
                    CrashLog.writeException(ctx, "upload.kick", t2)
                }
            }
        }
    }
}
