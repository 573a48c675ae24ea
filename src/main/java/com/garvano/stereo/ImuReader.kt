package com.garvano.stereo

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.os.SystemClock
import android.util.Log

/**
 * Owns the CDC/ACM channel for the sensor board: opens it, sends START with a
 * metadata mask, runs the reader, and streams parsed IMU + metadata
 * messages to callbacks.
 *
 * Callbacks run on the reader; receivers must be cheap. IMU samples are
 * surfaced one at a time.
 */
class ImuReader(
    private val conn: UsbDeviceConnection,
    private val device: UsbDevice,
    private val exposureNs: Int,
    private val onRaw: (ByteArray, Int) -> Unit,
    private val onSample: (ImuSample) -> Unit,
    private val onFrameMeta: (YctcBridge.FrameMeta, Long) -> Unit = { _, _ -> },
    private val onFwVersion: (YctcBridge.FwVersion) -> Unit = {},
) {
    private var acm: AcmSerial? = null
    private val parser = YctcBridge.Parser()
    @Volatile var samples = 0L
        private set
    @Volatile var frameMetaPackets = 0L
        private set
    /** Last-known FW identity (from the FW_VERSION reply), or null until one is decoded. */
    @Volatile var fw: YctcBridge.FwVersion? = null
        private set

    val framesTotal: Long
        get() = parser.framesTotal

    val crcErrors: Long
        get() = parser.crcErrors

    // Returns false only when the channel cannot be opened; the results of the writes below do not
    // affect the return value.
    fun start(): Boolean {
        val a = AcmSerial.open(conn, device)
        if (a == null) {
            Log.w(TAG, "CDC channel unavailable")
            return false
        }
        acm = a
        // Set exposure before START.
        a.write(YctcBridge.pwmExposureFrame(exposureNs, 5))
        // e.g. 5_000_000 ns is logged as 5.0 ms.
        Log.i(TAG, "sent PWM_EXPOSURE ${exposureNs}ns (${exposureNs / 1e6} ms)")
        // Raise the IMU output data rate through bypass register writes:
        // gyro config 0x4F = 0x2F, accel config 0x50 = 0x4F.
        a.write(YctcBridge.bypassWriteFrame(1, 0, 0x4F, byteArrayOf(0x2F), seq = 10))
        a.write(YctcBridge.bypassWriteFrame(1, 0, 0x50, byteArrayOf(0x4F), seq = 11))
        // read both registers back; replies are logged by the reader loop
        // below (BYPASS_RD case).
        a.write(YctcBridge.bypassReadFrame(1, 0, 0x4F, 1, seq = 12))
        a.write(YctcBridge.bypassReadFrame(1, 0, 0x50, 1, seq = 13))
        Log.i(TAG, "sent BYPASS_WR ODR->500Hz (gyro 0x4F=0x2F, accel 0x50=0x4F)")
        // FW identity is queried before START; the reply is only logged and
        // reported, it never blocks the rest of start() below.
        a.write(YctcBridge.fwVersionFrame(seq = 15))
        // IMU + frame metadata
        val masks = 5
        // 5 = 0b101, selecting IMU and frame metadata, as the log line states.
        val ok = a.write(YctcBridge.startFrame(masks, seq = 1))
        Log.i(TAG, "sent START(imu+frame_meta, mask=0x%02x) ok=%s".format(masks, ok))
        a.startReader { buf, len ->
            // one arrival stamp shared by every message parsed out of this
            // transfer, including all IMU samples it yields.
            val stampNs = SystemClock.elapsedRealtimeNanos()
            onRaw(buf, len)
            for (msg in parser.feed(buf, len)) {
                when (msg.type) {
                    // START_ACK
                    1 -> {
                        // A missing mask byte is logged as 0x00.
                        val mask = msg.payload.getOrNull(0)?.toInt()?.and(0xff) ?: 0
                        Log.i(TAG, "START_ACK seq=${msg.seq} flags=${msg.flags} mask=0x%02x".format(mask))
                    }
                    // IMU
                    4 -> {
                        val s = YctcBridge.decodeImu(msg.payload, stampNs)
                        for (samp in s) {
                            // Logged only once, because samples is 0 only before the first
                            // increment.
                            if (samples == 0L) Log.i(
                                TAG,
                                "first IMU sample acc=(%.2f,%.2f,%.2f)g gyro=(%.1f,%.1f,%.1f)dps"
                                    .format(samp.ax, samp.ay, samp.az, samp.gx, samp.gy, samp.gz),
                            )
                            // Written only from the reader callback; other threads only read it.
                            ++samples
                            onSample(samp)
                        }
                    }
                    // FRAME_META
                    9 -> {
                        val meta = YctcBridge.decodeFrameMeta(msg.payload)
                        if (meta != null) {
                            if (frameMetaPackets == 0L) Log.i(
                                TAG,
                                "first FRAME_META gen=${meta.generation} samples=${meta.samples.size} frame_id=" +
                                    (meta.samples.firstOrNull()?.frameId) + " frame_pts_us=" +
                                    (meta.samples.firstOrNull()?.framePtsUs),
                            )
                            ++frameMetaPackets
                            onFrameMeta(meta, stampNs)
                        }
                    }
                    // ERROR
                    10 -> Log.w(
                        TAG,
                        "bridge ERROR frame: " + msg.payload.joinToString("") { "%02x".format(it) },
                    )
                    // BYPASS_RD
                    6 -> {
                        // register at byte 2, data at byte 4
                        val reg = msg.payload.getOrNull(2)?.toInt()?.and(0xff) ?: -1
                        // A missing register or data byte is logged as -1.
                        val data = msg.payload.getOrNull(4)?.toInt()?.and(0xff) ?: -1
                        Log.i(TAG, "BYPASS_RD reg=0x${reg.toString(16)} = 0x${data.toString(16)} (seq=${msg.seq})")
                    }
                    // BYPASS_WR ack
                    7 -> Log.i(TAG, "BYPASS_WR ack seq=${msg.seq} flags=${msg.flags}")
                    // GAIN
                    12 -> {
                        // payload: [sys_gain:u32 LE, ...]
                        if (msg.payload.size >= 4) {
                            // Little-endian u32 read into an Int. e.g. bytes 00 04 00 00 give
                            // 0x400 = 1024, logged as 1.0x. A top byte of 0x80 or more gives a
                            // negative value.
                            val g = (msg.payload[0].toInt() and 0xff) or
                                ((msg.payload[1].toInt() and 0xff) shl 8) or
                                ((msg.payload[2].toInt() and 0xff) shl 16) or
                                ((msg.payload[3].toInt() and 0xff) shl 24)
                            // 1024 = 1x, so 0x800 is logged as 2.0x.
                            Log.i(TAG, "GAIN ACK sys_gain=0x${g.toString(16)} (${g / 1024.0}x)")
                        }
                    }
                    // PWM_EXPOSURE
                    11 -> {
                        // payload: [exposure_ns:u32, pulse_width_ns:u32, ...] LE
                        val p = msg.payload
                        if (p.size >= 8) {
                            // Same little-endian layout. Values above Int.MAX_VALUE ns show as
                            // negative.
                            val exposureNs = (p[0].toInt() and 0xff) or
                                ((p[1].toInt() and 0xff) shl 8) or
                                ((p[2].toInt() and 0xff) shl 16) or
                                ((p[3].toInt() and 0xff) shl 24)
                            val pulseNs = (p[4].toInt() and 0xff) or
                                ((p[5].toInt() and 0xff) shl 8) or
                                ((p[6].toInt() and 0xff) shl 16) or
                                ((p[7].toInt() and 0xff) shl 24)
                            Log.i(TAG, "PWM_EXPOSURE ACK exposure_ns=$exposureNs pulse_width_ns=$pulseNs")
                        }
                    }
                    // FW_VERSION
                    8 -> {
                        val fw = YctcBridge.decodeFwVersion(msg.payload)
                        if (fw != null) {
                            // this.fw is the property; the plain fw here is the local just
                            // decoded.
                            this.fw = fw
                            Log.i(TAG, "FW_VERSION ok code=${fw.code} type=${fw.buildType}")
                            onFwVersion(fw)
                        } else {
                            Log.w(TAG, "FW_VERSION response undecodable (${msg.payload.size} B)")
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Sends a GAIN frame carrying [sysGain] (1024 = 1x). Returns false if the
     * channel isn't open, otherwise the write result.
     */
    fun setGain(sysGain: Int): Boolean {
        // acm is null before start() succeeds and after stop().
        val a = acm ?: return false
        val ok = a.write(YctcBridge.gainFrame(sysGain, seq = 7))
        Log.i(TAG, "sent GAIN sys_gain=0x${sysGain.toString(16)} (${sysGain / 1024.0}x) ok=$ok")
        return ok
    }

    fun stop() {
        // Each step has its own try so a failed STOP write still closes the channel. A second
        // stop() is harmless because acm is then null.
        try { acm?.write(YctcBridge.stopFrame(seq = 2)) } catch (_: Throwable) {}
        try { acm?.close() } catch (_: Throwable) {}
        acm = null
        Log.i(TAG, "stopped: samples=$samples frame_meta=$frameMetaPackets")
    }

    companion object { private const val TAG = "ImuReader" }
}
