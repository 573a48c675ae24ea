/*
 * Reports free storage and battery and thermal state from Android system services, and derives
 * power and energy estimates from the battery readings. Free space is measured at the active
 * session directory taken from RecorderState, or else at the storage root that
 * Recordings.preferredStorage picks. Battery values come from the sticky ACTION_BATTERY_CHANGED
 * intent, with BatteryManager properties as a fallback or as an extra source. powerSnapshot joins
 * these readings into one PowerSnapshot. Every system call is wrapped so that a failure yields
 * null, -1 or a fixed default instead of an exception.
 */
package com.garvano.stereo

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import java.io.File
import kotlin.math.abs

/**Resource watchdog: battery + free storage.*/
object Resources {
    /**
     * START_MIN_FREE_MB is also the space requirement passed to Recordings.preferredStorage when
     * no session directory is set.
     */
    const val START_MIN_FREE_MB = 2048L
    const val START_MIN_BATTERY = 20
    const val BATTERY_LOW = 20
    const val BATTERY_CRITICAL = 8
    const val STOP_FREE_FLOOR_MB = 300L
    const val THERMAL_WARN = 3           // THERMAL_STATUS_SEVERE

    /**
     * If a session directory is set but cannot be queried, the result is 0 rather than another
     * volume's space. Without a session, the fallbacks are filesDir and then Long.MAX_VALUE.
     */
    fun freeBytes(ctx: Context): Long = try {
        val target = RecorderState.snapshot().sessionDirPath
        val file = if (target.isNotBlank()) File(target)
            else Recordings.preferredStorage(ctx, START_MIN_FREE_MB * 1024 * 1024).root
        StatFs(file.absolutePath).availableBytes
    } catch (e: Throwable) {
        if (RecorderState.snapshot().sessionDirPath.isNotBlank()) 0L else try {
            StatFs(ctx.filesDir.absolutePath).availableBytes
        } catch (_: Throwable) {
            Long.MAX_VALUE
        }
    }
    /**
     * Integer division rounds down: 314,572,799 bytes gives 299 MB, one below STOP_FREE_FLOOR_MB.
     */
    fun freeMb(ctx: Context): Long = freeBytes(ctx) / (1024 * 1024)

    fun batteryPct(ctx: Context): Int {
        val intent = batteryIntent(ctx)
        // An unreadable level reads as 100, so it looks full rather than low.
        return batteryPctOrNull(ctx, intent) ?: 100
    }

    /**True when the battery reports charging or full.*/
    fun isCharging(ctx: Context): Boolean {
        val intent = batteryIntent(ctx)
        // Statuses other than charging, full, discharging or not charging count as false here.
        return chargingOrNull(intent) ?: false
    }

    fun powerSnapshot(ctx: Context): PowerSnapshot {
        val intent = batteryIntent(ctx)
        val bm = try { ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager } catch (_: Throwable) { null }
        val battery = batteryPctOrNull(ctx, intent)
        val charging = chargingOrNull(intent)
        // The -1 default falls outside the 1000..20000 mV range, so a missing voltage becomes
        // null.
        val voltageMv = intent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
            ?.takeIf { it in MIN_PLAUSIBLE_VOLTAGE_MV..MAX_PLAUSIBLE_VOLTAGE_MV }
        // Int.MIN_VALUE has already been removed by intProperty; this also drops magnitudes above
        // 20 A.
        val currentNowUa = intProperty(bm, BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            ?.takeIf { abs(it) <= MAX_PLAUSIBLE_CURRENT_UA }
        val currentAverageUa = intProperty(bm, BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)
            ?.takeIf { abs(it) <= MAX_PLAUSIBLE_CURRENT_UA }
        val chargeCounterUah = intProperty(bm, BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            ?.takeIf { it > 0L }
        // getLongProperty returns Long.MIN_VALUE when the property is unsupported.
        val energyCounterNwh = try {
            bm?.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER)
                ?.takeIf { it != Long.MIN_VALUE && it > 0L }
        } catch (_: Throwable) {
            null
        }
        // Names the current that feeds the power flow, preferring the instantaneous reading over
        // the average.
        val source = when {
            currentNowUa != null -> "current_now"
            currentAverageUa != null -> "current_average"
            else -> null
        }
        val signedCurrent = currentNowUa ?: currentAverageUa
        val batteryPowerFlowW = estimateBatteryPowerFlowW(signedCurrent, voltageMv)
        // Only a known discharging state with negative flow gives a draw: -500,000 µA × 3,800 mV /
        // 1e9 = -1.9 W, so the draw is 1.9 W.
        val devicePowerDrawW = if (charging == false && batteryPowerFlowW != null && batteryPowerFlowW < 0.0) {
            -batteryPowerFlowW
        } else {
            null
        }
        // Example: 3,000,000 µAh × 3,850 mV / 1e9 = 11.55 Wh, used only when there is no energy
        // counter.
        val remainingEnergyWh = when {
            energyCounterNwh != null -> energyCounterNwh.toDouble() / NWH_PER_WH
            chargeCounterUah != null && voltageMv != null ->
                chargeCounterUah.toDouble() * voltageMv.toDouble() / UAH_MV_PER_WH
            else -> null
        }
        // Scales remaining energy up to 100%: 11.55 Wh at 50% gives 23.1 Wh. 0% is excluded, which
        // avoids dividing by zero.
        val estimatedFullEnergyWh = remainingEnergyWh?.let { energy ->
            val pct = battery ?: return@let null
            if (pct in 1..100) energy * 100.0 / pct.toDouble() else null
        }
        return PowerSnapshot(
            batteryPct = battery,
            charging = charging,
            voltageMv = voltageMv,
            currentNowUa = currentNowUa,
            currentAverageUa = currentAverageUa,
            chargeCounterUah = chargeCounterUah,
            energyCounterNwh = energyCounterNwh,
            powerCurrentSource = source,
            batteryPowerFlowW = batteryPowerFlowW,
            devicePowerDrawW = devicePowerDrawW,
            remainingEnergyWh = remainingEnergyWh,
            estimatedFullEnergyWh = estimatedFullEnergyWh,
        )
    }

    /**Negative means the battery is discharging; positive means charging.*/
    internal fun estimateBatteryPowerFlowW(currentUa: Long?, voltageMv: Int?): Double? {
        // µA × mV is 1e-9 W, so dividing by 1e9 gives watts.
        if (currentUa == null || voltageMv == null || voltageMv <= 0) return null
        return currentUa.toDouble() * voltageMv.toDouble() / UAH_MV_PER_WH
    }

    /**Device thermal status (THERMAL_STATUS_*), or -1 when unknown or below API 29.*/
    fun thermalStatus(ctx: Context): Int {
        return try {
            // PowerManager.currentThermalStatus exists only from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                val pm = ctx.getSystemService(Context.POWER_SERVICE)
                    as? PowerManager
                pm?.currentThermalStatus ?: -1
            } else -1
        } catch (_: Throwable) { -1 }
    }

    /**
     * Registering a null receiver returns the last sticky battery broadcast without subscribing to
     * anything.
     */
    private fun batteryIntent(ctx: Context): Intent? = try {
        ctx.registerReceiver(null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    } catch (_: Throwable) {
        null
    }

    private fun batteryPctOrNull(ctx: Context, intent: Intent?): Int? {
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        if (level >= 0 && scale > 0) {
            // Example: level 45 on scale 50 gives 90.
            return (level * 100.0 / scale).toInt().coerceIn(0, 100)
        }
        // Fallback when the intent lacks a usable level or scale; capacities outside 0..100 are
        // rejected.
        return try {
            val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            val pct = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            pct?.takeIf { it in 0..100 }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Maps the intent status to true, false or null; a missing intent reads as -1 and gives null.
     */
    private fun chargingOrNull(intent: Intent?): Boolean? {
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        return when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING,
            BatteryManager.BATTERY_STATUS_FULL -> true
            BatteryManager.BATTERY_STATUS_DISCHARGING,
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> false
            else -> null
        }
    }

    private fun intProperty(bm: BatteryManager?, property: Int): Long? {
        return try {
            // BatteryManager returns Int.MIN_VALUE for unsupported properties; the value is
            // widened so it can be compared with the Long limits.
            bm?.getIntProperty(property)?.takeIf { it != Int.MIN_VALUE }?.toLong()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Each field is null when it could not be read or was rejected as implausible.
     */
    data class PowerSnapshot(
        val batteryPct: Int?,
        val charging: Boolean?,
        val voltageMv: Int?,
        val currentNowUa: Long?,
        val currentAverageUa: Long?,
        val chargeCounterUah: Long?,
        val energyCounterNwh: Long?,
        val powerCurrentSource: String?,
        val batteryPowerFlowW: Double?,
        val devicePowerDrawW: Double?,
        val remainingEnergyWh: Double?,
        val estimatedFullEnergyWh: Double?,
    )

    private const val MIN_PLAUSIBLE_VOLTAGE_MV = 1000
    private const val MAX_PLAUSIBLE_VOLTAGE_MV = 20_000
    private const val MAX_PLAUSIBLE_CURRENT_UA = 20_000_000L
    /**
     * The same factor turns µA·mV into W and µAh·mV into Wh.
     */
    private const val UAH_MV_PER_WH = 1000.0 * 1000.0 * 1000.0
    private const val NWH_PER_WH = 1000.0 * 1000.0 * 1000.0
}
