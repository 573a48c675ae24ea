package com.garvano.stereo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

import androidx.core.content.ContextCompat

/**
 * Thin location provider for the per-frame geolocation feature.
 *
 * Two paths share one fix caching step:
 *  - [startUpdates]/[stopUpdates] subscribe to GPS/network, keeping the
 *    cached fix fresh while subscribed.
 *  - [current] is a cheap last-known-location lookup (no new request, just
 *    whatever the providers and updates already populated). Falls back to
 *    the last fix seen even while fully stopped.
 *
 * MUST stay tolerant of missing permission or missing providers; [current]
 * never throws and returns null where there's nothing valid to return.
 */
object Geo {
    private const val TAG = "Geo"

    /**
    * Most recent fix seen by [current] or [startUpdates], held in a single
    * volatile reference — no lock needed.
    */
    @Volatile private var cached: Location? = null

    /** Non-null while updates are subscribed (between startUpdates/stopUpdates). */
    private var listener: LocationListener? = null

    /**
     * True iff fine or coarse location access is granted. Pure query, no
     * exceptions.
     */
    fun hasPermission(ctx: Context): Boolean = runCatching {
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    /** Which level of access is actually granted: "fine", "coarse" or "none". */
    fun permissionLevel(ctx: Context): String = runCatching {
        // Fine is checked first, so "fine" is reported when both are granted.
        when {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED -> "fine"
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED -> "coarse"
            else -> "none"
        }
    }.getOrDefault("none")

    /**
     * Best-available fix right now, or the last one seen. Returns null (never
     * throws) if there's no runtime permission, or no fix is known; without a
     * location service, or on any failure, the cached fix is returned.
     */
    fun current(ctx: Context): Location? = runCatching {
        // Without permission this returns null, not the cached fix, so a revoked permission also
        // hides fixes seen earlier.
        if (!hasPermission(ctx)) return@runCatching null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return@runCatching cached

        // Cheap getLastKnownLocation reads — no new request. Pick the newest
        // across gps/network, since neither is guaranteed to be present.
        var best: Location? = cached
        // Starting from the cached fix means a provider's last-known fix replaces it only if
        // strictly newer; on equal times the cached one is kept.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // Skips providers the device lacks, so neither provider is required.
            if (!lm.allProviders.contains(provider)) continue
            val fix = lm.getLastKnownLocation(provider) ?: continue
            if (best == null || fix.time > best.time) best = fix
        }
        // Cached, so a later failure or a missing location service still falls back to it.
        best.also { cached = it }
    }.getOrElse { cached }

    /**
     * Begin subscribing to location updates. [current] continues to work as a
     * cheap last-known-location lookup while this is active.
     * Safe to call repeatedly; does nothing while a subscription is active.
     */
    fun startUpdates(ctx: Context) {
        runCatching {
            if (!hasPermission(ctx) || listener != null) return@runCatching
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return@runCatching

            // Every read-back goes through the volatile [cached].
            val l = LocationListener { loc ->
                // Newer fix wins regardless of provider — keep whatever's latest.
                val prev = cached
                // Uses >= so a fix with the same timestamp as the cached one still replaces it.
                if (prev == null || loc.time >= prev.time) cached = loc
            }
            // Set before any request so a later stopUpdates can remove it even if one of the
            // requests below fails.
            listener = l
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (!lm.allProviders.contains(provider)) continue
                // 5 s / 5 m minimum spacing between updates.
                lm.requestLocationUpdates(provider, 5_000L, 5f, l)
            }
        }
    }

    /** Stop the subscription started by [startUpdates]. Safe to call when not active. */
    fun stopUpdates(ctx: Context) {
        val l = listener ?: return
        // Cleared before removal so a failing removeUpdates still leaves the state stopped and
        // startUpdates can subscribe again.
        listener = null
        runCatching {
            (ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(l)
        }
    }
}
