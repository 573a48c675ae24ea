package com.garvano.stereo

import android.os.SystemClock
import android.view.Surface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Global recorder state singleton. Emitted to StateFlow; Activity subscribes.
 *
 * Process-scoped: the values live as long as the process does.
 */
object RecorderState {

    /**
     * This gives previewIntervalNs() a gap of 1_000_000_000 / 5 = 200_000_000 ns. A cap of 0 gives
     * 1 s, and 120 gives 16_666_666 ns.
     */
    const val DEFAULT_PREVIEW_FPS = 5

    enum class Phase {
        /** No device ready. */
        IDLE,
        /** Device ready to start recording. */
        DEVICE_READY,
        /** Recording in progress. */
        RECORDING,
        /** Recording is being stopped. */
        STOPPING,
    }

    data class PuCtl(
        val selector: Int,
        val name: String,
        val len: Int,
        val min: Int,
        val max: Int,
        val cur: Int,
    )

    data class Snapshot(
        val phase: Phase = Phase.IDLE,
        val deviceName: String = "",
        val videoFormat: String = "",
        val framesWritten: Long = 0L,
        val imuSamples: Long = 0L,
        val bytesWritten: Long = 0L,
        val sessionDirPath: String = "",
        val recStartRealtimeMs: Long = 0L,
        val exposureNs: Int = CaptureProfile.DEFAULT.exposureNs,
        val profileId: String = CaptureProfile.DEFAULT.id,
        val gainSysGain: Int = 0,
        val puControls: List<PuCtl> = emptyList(),
        /** Free MB on active storage volume. */
        val freeMb: Long = 0L,
        /** Where new recordings go. Mirrors [Recordings.StorageTarget.wireName]. */
        val storageTarget: String = Recordings.StorageTarget.PHONE.wireName,
        val storageFallback: Boolean = false,
        /** Battery percent. */
        val batteryPct: Int = 100,
        /** True while the device reports charging. */
        val charging: Boolean = false,
        val storageBlock: Boolean = false,
        val batteryBlock: Boolean = false,
        /** Last operator-facing alert; null = no active alert. */
        val alert: OperatorAlert? = null,
        val alertNonce: Long = 0L,
        /** Last user-visible error. */
        val lastError: String? = null,
    ) {
        /**
         * This is false during RECORDING and STOPPING as well as IDLE.
         */
        val readyToRecord: Boolean get() = phase == Phase.DEVICE_READY
    }

    private val _state = MutableStateFlow(Snapshot())
    /**
     * This is a read-only view. StateFlow does not emit a Snapshot that is equal to the current
     * one.
     */
    val state: StateFlow<Snapshot> = _state

    /** Live QT decoder health; null when cleared. */
    private val _qtHealth = MutableStateFlow<QtPipeline.QtSnapshot?>(null)
    val qtHealth: StateFlow<QtPipeline.QtSnapshot?> = _qtHealth

    /** Active preview Surface; null when none is set. */
    @Volatile var previewSurface: Surface? = null

    /** Preview FPS cap; [previewIntervalNs] clamps it to 1..60. */
    @Volatile var previewFpsCap: Int = DEFAULT_PREVIEW_FPS

    @Volatile var previewDropPFrames: Boolean = true

    @Volatile var previewRcTargetKbps: Int = 0

    /** Preview diagnostic snapshot. */
    @Volatile var previewDiag: Map<String, Any?> = emptyMap()

    /** Preview stream-rate-control snapshot. */
    @Volatile var previewRcInfo: Map<String, Any> = emptyMap()

    /** Inter-frame gap in nanoseconds derived from [previewFpsCap], clamped to 1..60 FPS. */
    fun previewIntervalNs(): Long = 1_000_000_000L / previewFpsCap.coerceIn(1, 60)

    /** elapsedRealtime (ms) of the most recent IMU sample. 0 means no sample seen yet. */
    @Volatile var imuLastSeenMs: Long = 0L

    /** Age of the last IMU sample in ms; -1 if no sample has been seen yet. */
    fun imuAgeMs(): Long {
        // Read the volatile once so that the check and the subtraction use the same value even if
        // another thread writes in between.
        val last = imuLastSeenMs
        if (last <= 0L) return -1L
        // Clamping to 0 keeps the age from going negative if the stored timestamp is ahead of the
        // current clock.
        return (SystemClock.elapsedRealtime() - last).coerceAtLeast(0L)
    }

    /** elapsedRealtime (ms) of the most recent video frame. 0 = no frame yet. */
    @Volatile var videoLastSeenMs: Long = 0L

    /** Age of the last video frame in ms; -1 if no frame has been seen yet. */
    fun videoAgeMs(): Long {
        val last = videoLastSeenMs
        if (last <= 0L) return -1L
        return (SystemClock.elapsedRealtime() - last).coerceAtLeast(0L)
    }

    /** Error message from reading the camera calibration blob, if any. */
    @Volatile var cameraCalibBlobError: String? = null

    @Volatile var cameraCalibBlobRead: Boolean = false

    /** USB serial of the camera, when known. */
    @Volatile var cameraUsbSerial: String? = null

    /** [min, max] exposure override in microseconds. Null when no override. */
    @Volatile var exposureRangeOverrideUs: IntArray? = null

    /** Whether session events are published. Default true. */
    @Volatile var publishSessions: Boolean = true

    /** Atomically replaces the snapshot with the result of [block]. */
    fun update(block: Snapshot.() -> Snapshot) {
        // The block may run more than once when another thread updates at the same time, because
        // the update retries until its compare-and-set succeeds. Keep it free of side effects and
        // build the result only from the receiver.
        _state.update { it.block() }
    }

    /** Replace the entire snapshot. */
    fun set(s: Snapshot) {
        // This overwrites without merging, so an update running at the same moment may be lost.
        _state.value = s
    }

    fun snapshot(): Snapshot = _state.value

    /** Publishes (or clears with null) decoder health. */
    fun setQtHealth(s: QtPipeline.QtSnapshot?) {
        _qtHealth.value = s
    }

    /** Cached camera calibration blob; null when not read. */
    @Volatile var cameraCalibBlob: ByteArray? = null
}
