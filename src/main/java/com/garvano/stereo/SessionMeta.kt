/*
 * Gathers session metadata from device, task, camera, storage and location sources, and sends it
 * two ways: stamp writes it into a JSONObject for session_meta.json, and beginSentrySession sends
 * tags, location and a session.started record through Telemetry. The map helpers return
 * insertion-ordered maps that beginSentrySession merges, while stamp reuses only deviceFields.
 * Each entry point queries Geo itself, so location is read fresh on every call. No state is kept
 * between calls.
 */
package com.garvano.stereo

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.garvano.stereo.engine.BuildConfig
import java.io.File
import org.json.JSONObject

/**
 * Session-level metadata + telemetry helpers. This is pure metadata
 * (session_meta.json) and Sentry context.
 *
 * - [stamp]: the full session_meta.json block (identity, task, device, camera,
 *   storage, location).
 * - [beginSentrySession]: Sentry tags, location and a session.started record
 *   (manufacturer/model, location permission, storage target + free space,
 *   initial battery).
 */
object SessionMeta {

    /** Per-device id from ANDROID_ID, or "unknown" when unavailable. */
    fun deviceId(ctx: Context): String = runCatching {
        // runCatching makes an exception from the resolver lookup fall back to "unknown", the same
        // as a null result.
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull() ?: "unknown"

    /**
     * linkedMapOf keeps insertion order, so these keys appear in this order wherever the map is
     * merged.
     */
    fun deviceFields(): Map<String, Any?> = linkedMapOf(
        "device_manufacturer" to Build.MANUFACTURER,
        "device_model" to Build.MODEL,
        "device_product" to Build.PRODUCT,
        "android_sdk" to Build.VERSION.SDK_INT,
        "android_release" to Build.VERSION.RELEASE,
    )

    /**
     * Reading the fix once keeps every field describing the same location. The age is clamped:
     * with now at 10_000 and a fix time of 9_000 it is 1000, and a fix time later than the clock
     * gives 0. A time of 0 or less gives a null age, and a fix without accuracy gives a null
     * accuracy.
     */
    fun locationStatusFields(ctx: Context): Map<String, Any?> {
        val fix = Geo.current(ctx)
        return linkedMapOf(
            "location_permission" to Geo.permissionLevel(ctx),
            "location_available" to (fix != null),
            "location_provider" to fix?.provider,
            "location_accuracy_m" to fix?.takeIf { it.hasAccuracy() }?.accuracy,
            "location_fix_age_ms" to fix?.time?.takeIf { it > 0 }?.let {
                (System.currentTimeMillis() - it).coerceAtLeast(0L)
            },
        )
    }

    /**
     * The suffix is added to every key, so snapshots taken at different points stay distinct;
     * beginSentrySession passes "start". The derived watt and watt-hour values are rounded to four
     * decimals.
     */
    fun powerSnapshotFields(
        snapshot: Resources.PowerSnapshot,
        suffix: String,
    ): Map<String, Any?> = linkedMapOf(
        "battery_pct_$suffix" to snapshot.batteryPct,
        "battery_charging_$suffix" to snapshot.charging,
        "battery_voltage_mv_$suffix" to snapshot.voltageMv,
        "battery_current_now_ua_$suffix" to snapshot.currentNowUa,
        "battery_current_average_ua_$suffix" to snapshot.currentAverageUa,
        "battery_charge_counter_uah_$suffix" to snapshot.chargeCounterUah,
        "battery_energy_counter_nwh_$suffix" to snapshot.energyCounterNwh,
        "battery_power_current_source_$suffix" to snapshot.powerCurrentSource,
        "battery_power_flow_w_$suffix" to snapshot.batteryPowerFlowW?.round4(),
        "device_power_draw_estimate_w_$suffix" to snapshot.devicePowerDrawW?.round4(),
        "battery_remaining_energy_wh_$suffix" to snapshot.remainingEnergyWh?.round4(),
        "battery_estimated_full_energy_wh_$suffix" to snapshot.estimatedFullEnergyWh?.round4(),
    )

    /**
     * Add session-level keys to session_meta.json. Storage fields are only
     * added when [sessionDir] is given.
     */
    fun stamp(
        meta: JSONObject,
        ctx: Context,
        sessionId: String,
        cameraSerial: String?,
        cameraFw: String?,
        imuMissing: Boolean,
        interrupted: Boolean,
        task: String = "",
        taskId: String = "",
        taskCategory: String = "",
        taskGujarati: String = "",
        taskCustom: Boolean = false,
        sessionDir: File? = null,
    ) {
        // put overwrites any key already in meta. The task strings are trimmed so stray whitespace
        // is not stored.
        meta.put("session_id", sessionId)
        meta.put("task", task.trim())
        meta.put("task_id", taskId.trim())
        meta.put("task_category", taskCategory.trim())
        meta.put("task_label_gu", taskGujarati.trim())
        meta.put("task_custom", taskCustom)
        meta.put("device_id", deviceId(ctx))
        deviceFields().forEach { (key, value) -> meta.put(key, value) }
        meta.put("app_version", BuildConfig.VERSION_NAME)
        meta.put("flavor", BuildConfig.FLAVOR)
        // A null camera serial or firmware is stored as an empty string, so these keys are always
        // present.
        meta.put("camera_serial", cameraSerial ?: "")
        meta.put("camera_fw", cameraFw ?: "")
        meta.put("interrupted", interrupted)
        meta.put("imu_missing", imuMissing)
        // Null storage values become JSONObject.NULL because org.json's put with a null value
        // removes the key instead of storing it.
        sessionDir?.let { dir ->
            Recordings.storageFields(Recordings.storageInfo(ctx, dir))
                .forEach { (key, value) -> meta.put(key, value ?: JSONObject.NULL) }
        }
        meta.put("location_permission", Geo.permissionLevel(ctx))
        // With no fix, location is written as an explicit JSON null. The key is present either
        // way.
        val fix = Geo.current(ctx)
        if (fix != null) {
            meta.put("location", JSONObject().apply {
                put("lat", fix.latitude)
                put("lng", fix.longitude)
                if (fix.hasAccuracy()) put("accuracy_m", fix.accuracy)
                put("provider", fix.provider ?: "")
                // Fix time and age are written only for a positive timestamp, matching the rule in
                // locationStatusFields.
                if (fix.time > 0) {
                    put("fix_time_ms", fix.time)
                    put("fix_age_ms", (System.currentTimeMillis() - fix.time).coerceAtLeast(0L))
                }
            })
        } else {
            meta.put("location", JSONObject.NULL)
        }
    }

    /**
     * Set persistent Sentry tags/location + emit a session.started log record.
     * Storage free space is passed precomputed; pass null to skip.
     */
    fun beginSentrySession(
        ctx: Context,
        sessionId: String,
        initialPower: Resources.PowerSnapshot,
        extraFields: Map<String, Any?> = emptyMap(),
        storageInfo: Recordings.StorageInfo? = null,
        storageFreeBytes: Long? = null,
    ) {
        Telemetry.setTag("session_id", sessionId)
        Telemetry.setTag("device_manufacturer", Build.MANUFACTURER)
        Telemetry.setTag("device_model", Build.MODEL)
        Telemetry.setTag("location_permission", Geo.permissionLevel(ctx))
        storageInfo?.let { Telemetry.setTag("storage_target", it.target.wireName) }
        // Accuracy is passed only when the fix has one. With no fix, clearLocation is called
        // instead of leaving a previously set location in place.
        Geo.current(ctx)?.let {
            Telemetry.setLocation(it.latitude, it.longitude,
                it.accuracy.takeIf { _ -> it.hasAccuracy() })
        } ?: Telemetry.clearLocation()

        // Later additions overwrite earlier entries with the same key. This means extraFields can
        // replace any key before it, but not power_scope, which is added last.
        val fields = linkedMapOf<String, Any?>("session_id" to sessionId)
        fields += deviceFields()
        fields += locationStatusFields(ctx)
        fields += powerSnapshotFields(initialPower, "start")
        storageInfo?.let { fields += Recordings.storageFields(it) }
        // Integer division by 1,048,576 truncates, so 5,000,000,000 bytes becomes 4768. A null
        // byte count stays null.
        fields += "storage_free_mb_start" to storageFreeBytes?.div(1024L * 1024L)
        fields += extraFields
        fields += "power_scope" to "whole_device_battery_flow_not_camera_only"
        Telemetry.info("session.started", fields)
        Telemetry.breadcrumb("session start $sessionId", category = "session")
    }

    /**
     * Math.round returns a Long before the division. For example, 1.234567 becomes 12345.67, which
     * rounds to 12346 and then becomes 1.2346.
     */
    private fun Double.round4(): Double = Math.round(this * 10_000.0) / 10_000.0
}
