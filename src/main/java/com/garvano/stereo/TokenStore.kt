package com.garvano.stereo

import android.content.Context

/** Access codes for the calibration worker API, kept in the app's shared preferences. */
object TokenStore {
    private const val PREFS = "worker_tokens"

    /** The access code stored under [tokenRef], or null when this phone has none. */
    fun get(ctx: Context, tokenRef: String): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(tokenRef, null)
            ?.takeIf { it.isNotBlank() }
}
