/*
 * Reacts to boot, quick-boot power-on and own-package-replaced broadcasts by scheduling the upload
 * job and the sweep job again, only while R2Uploader reports uploads active, and sends any failure
 * during re-arming to CrashLog.
 */
package com.garvano.stereo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Re-arms the upload jobs after boot or after the app is updated,
 * as long as uploads are active.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON" &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        if (!R2Uploader.isActive(ctx)) return
        try {
            // The pending flag is only logged and sent to telemetry; both jobs are scheduled
            // whether or not anything is waiting.
            val pending = R2Uploader.hasPending(ctx)
            CrashLog.line(TAG, "${intent.action} — pending=$pending, re-arming upload jobs")
            Telemetry.info("upload.rearm", mapOf(
                "trigger" to (intent.action ?: ""),
                "pending" to pending,
            ))
            UploadJobService.schedule(ctx)
            UploadJobService.scheduleSweep(ctx)
        } catch (e: Throwable) {
            CrashLog.writeException(ctx, "upload.rearm", e)
        }
    }

    private companion object {
        const val TAG = "BootReceiver"
    }
}
