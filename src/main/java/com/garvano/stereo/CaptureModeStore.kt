/*
 * Stores the capture mode as its enum name in private shared preferences, and load() reads it
 * back.
 */
package com.garvano.stereo

import android.content.Context

// The active capture mode, persisted in shared preferences. Default STANDARD.
object CaptureModeStore {
    private const val PREFS = "capture_mode"
    private const val KEY = "mode"

    /**
     * valueOf throws on a stored name that matches no constant, so runCatching turns that case
     * into STANDARD.
     */
    fun load(ctx: Context): CaptureMode = runCatching {
        CaptureMode.valueOf(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, CaptureMode.STANDARD.name)!!)
    }.getOrDefault(CaptureMode.STANDARD)

    fun save(ctx: Context, mode: CaptureMode) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, mode.name).apply()
    }
}
