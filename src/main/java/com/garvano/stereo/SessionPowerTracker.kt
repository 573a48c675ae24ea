/*
 * Accumulates power readings over one session and reduces them to a Summary of averages, peak,
 * integrated energy, counter deltas and runtime estimates. start clears all state and records the
 * first snapshot, sample adds readings only while a session is open, and finish takes a last
 * reading, closes the session and returns the summary. Public methods synchronize on the instance,
 * and the Locked helpers assume that lock is held.
 */
package com.garvano.stereo

import kotlin.math.max

class SessionPowerTracker {
    private var start: Resources.PowerSnapshot? = null
    private var end: Resources.PowerSnapshot? = null
    private var sampleCount: Long = 0L
    private var powerSampleCount: Long = 0L
    private var drawSampleCount: Long = 0L
    private var batteryFlowSumW: Double = 0.0
    private var deviceDrawSumW: Double = 0.0
    /**
     * NaN marks that no draw has been seen yet, so the first reading becomes the peak and the
     * summary reports null.
     */
    private var peakDeviceDrawW: Double = Double.NaN
    private var integratedDeviceEnergyWh: Double = 0.0
    private var integratedIntervals: Long = 0L
    private var integratedDrawDurationNs: Long = 0L
    /**
     * Null means the previous snapshot had no draw, so the next draw starts a new integration
     * chain instead of closing an interval.
     */
    private var lastDrawW: Double? = null
    private var lastDrawElapsedNs: Long = 0L
    private var maxIntegratedGapNs: Long = 0L
    private var finished: Boolean = false

    @Synchronized
    fun start(snapshot: Resources.PowerSnapshot, elapsedNs: Long) {
        reset()
        start = snapshot
        sampleLocked(snapshot, elapsedNs)
    }

    @Synchronized
    fun sample(snapshot: Resources.PowerSnapshot, elapsedNs: Long) {
        // Readings before start or after finish are dropped.
        if (finished || start == null) return
        sampleLocked(snapshot, elapsedNs)
    }

    @Synchronized
    fun finish(snapshot: Resources.PowerSnapshot, elapsedNs: Long): Summary {
        // A repeated finish adds no sample and returns the summary already reached.
        if (!finished && start != null) sampleLocked(snapshot, elapsedNs)
        finished = true
        return summaryLocked()
    }

    @Synchronized
    fun summary(): Summary = summaryLocked()

    private fun sampleLocked(snapshot: Resources.PowerSnapshot, elapsedNs: Long) {
        end = snapshot
        sampleCount += 1L
        snapshot.batteryPowerFlowW?.let {
            batteryFlowSumW += it
            powerSampleCount += 1L
        }

        val deviceDraw = snapshot.devicePowerDrawW
        if (deviceDraw != null) {
            deviceDrawSumW += deviceDraw
            drawSampleCount += 1L
            peakDeviceDrawW = if (peakDeviceDrawW.isNaN()) deviceDraw else max(peakDeviceDrawW, deviceDraw)

            // Trapezoidal integration between consecutive draw samples
            val previousDraw = lastDrawW
            // When a timestamp runs backwards, no interval is added, but the baseline still moves
            // to the new sample below.
            if (previousDraw != null && elapsedNs >= lastDrawElapsedNs) {
                val dtNs = elapsedNs - lastDrawElapsedNs
                // Example: 2 W then 4 W, 1.8e12 ns apart (30 min), adds 3 W × 1.8e12 / 3.6e12 =
                // 1.5 Wh.
                integratedDeviceEnergyWh += ((previousDraw + deviceDraw) / 2.0) * dtNs.toDouble() / NS_PER_HOUR
                integratedIntervals += 1L
                integratedDrawDurationNs += dtNs
                maxIntegratedGapNs = max(maxIntegratedGapNs, dtNs)
            }
            lastDrawW = deviceDraw
            lastDrawElapsedNs = elapsedNs
        } else {
            // A missing draw breaks the chain, so no interval spans the gap around it.
            lastDrawW = null
            lastDrawElapsedNs = elapsedNs
        }
    }

    private fun summaryLocked(): Summary {
        val startSnapshot = start
        val endSnapshot = end
        // Prefer the time-weighted average; fall back to the plain sample mean
        val averageDrawW = when {
            // Energy over covered time gives a time-weighted mean, e.g. 1.5 Wh × 3.6e12 / 1.8e12
            // ns = 3 W; a single draw sample has no duration and falls to the plain mean.
            integratedDrawDurationNs > 0L -> integratedDeviceEnergyWh * NS_PER_HOUR / integratedDrawDurationNs.toDouble()
            drawSampleCount > 0L -> deviceDrawSumW / drawSampleCount.toDouble()
            else -> null
        }
        // Draws under 0.05 W yield no runtime estimates, which keeps tiny or zero averages from
        // producing huge or infinite hours.
        val runtimeDrawW = averageDrawW?.takeIf { it >= MIN_RUNTIME_DRAW_W }

        val remainingRuntimeHours = runtimeDrawW?.let { draw ->
            endSnapshot?.remainingEnergyWh?.let { energy -> energy / draw }
        }
        val fullChargeRuntimeHours = runtimeDrawW?.let { draw ->
            endSnapshot?.estimatedFullEnergyWh?.let { energy -> energy / draw }
        }

        // Used energy is start minus end; a negative result, e.g. from charging, is reported as
        // null.
        val energyCounterUsed = startSnapshot?.energyCounterNwh?.let { startNwh ->
            endSnapshot?.energyCounterNwh?.let { endNwh -> (startNwh - endNwh) / NWH_PER_WH }
        }?.takeIf { it >= 0.0 }

        val chargeCounterUsed = startSnapshot?.chargeCounterUah?.let { startUah ->
            endSnapshot?.chargeCounterUah?.let { endUah -> (startUah - endUah) / UAH_PER_MAH }
        }?.takeIf { it >= 0.0 }

        return Summary(
            start = startSnapshot,
            end = endSnapshot,
            sampleCount = sampleCount,
            powerSampleCount = powerSampleCount,
            drawSampleCount = drawSampleCount,
            averageBatteryFlowW = if (powerSampleCount > 0L) batteryFlowSumW / powerSampleCount.toDouble() else null,
            averageDeviceDrawW = averageDrawW,
            peakDeviceDrawW = if (!peakDeviceDrawW.isNaN()) peakDeviceDrawW else null,
            integratedDeviceEnergyWh = if (integratedIntervals > 0L) integratedDeviceEnergyWh else null,
            maxIntegratedGapMs = if (integratedIntervals > 0L) maxIntegratedGapNs / 1_000_000L else null,
            batteryEnergyCounterUsedWh = energyCounterUsed,
            batteryChargeCounterUsedMah = chargeCounterUsed,
            remainingRuntimeHours = remainingRuntimeHours,
            fullChargeRuntimeHours = fullChargeRuntimeHours
        )
    }

    /**
     * finished is also cleared, so the same tracker can run a new session after start.
     */
    private fun reset() {
        start = null
        end = null
        sampleCount = 0L
        powerSampleCount = 0L
        drawSampleCount = 0L
        batteryFlowSumW = 0.0
        deviceDrawSumW = 0.0
        peakDeviceDrawW = Double.NaN
        integratedDeviceEnergyWh = 0.0
        integratedIntervals = 0L
        integratedDrawDurationNs = 0L
        lastDrawW = null
        lastDrawElapsedNs = 0L
        maxIntegratedGapNs = 0L
        finished = false
    }

    data class Summary(
        val start: Resources.PowerSnapshot?,
        val end: Resources.PowerSnapshot?,
        val sampleCount: Long,
        val powerSampleCount: Long,
        val drawSampleCount: Long,
        val averageBatteryFlowW: Double?,
        val averageDeviceDrawW: Double?,
        val peakDeviceDrawW: Double?,
        val integratedDeviceEnergyWh: Double?,
        val maxIntegratedGapMs: Long?,
        val batteryEnergyCounterUsedWh: Double?,
        val batteryChargeCounterUsedMah: Double?,
        val remainingRuntimeHours: Double?,
        val fullChargeRuntimeHours: Double?
    )

    private companion object {
        const val NS_PER_HOUR = 3_600_000_000_000.0
        const val NWH_PER_WH = 1_000_000_000.0
        const val UAH_PER_MAH = 1000.0
        const val MIN_RUNTIME_DRAW_W = 0.05
    }
}
