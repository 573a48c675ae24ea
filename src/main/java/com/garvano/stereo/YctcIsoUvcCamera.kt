/*
 * Opens one given USB device as a UVC camera once USB permission is granted, and copies each frame
 * buffer it delivers into a fresh byte array that goes to onFrame with an elapsed-realtime
 * nanosecond timestamp. start registers a USBMonitor and requests permission. Its connect and
 * disconnect callbacks post openCamera and closeCamera to the worker thread, so camera,
 * imageReader and opened change on that thread. onState receives a success flag with a status
 * text. stop posts teardown to the same thread and ends it. The companion decides from USB
 * descriptors whether a device needs this isochronous path.
 */
package com.garvano.stereo

import android.content.Context
import android.graphics.PixelFormat
import android.hardware.usb.UsbDevice
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import com.jiangdg.usb.USBMonitor
import com.jiangdg.uvc.UVCCamera

/**
 * H265 UVC camera streamed over an isochronous endpoint. Frames arrive through
 * UVCCamera's frame callback and are handed to [onFrame] with their
 * elapsed-realtime timestamp; all camera work runs on a dedicated handler thread.
 */
class YctcIsoUvcCamera(
    private val context: Context,
    private val device: UsbDevice,
    val chosenWidth: Int,
    val chosenHeight: Int,
    private val fps: Int,
    private val onState: (Boolean, String) -> Unit,
    private val onFrame: (ByteArray, Long) -> Unit,
) {
    /**
     * The thread starts at construction, and tasks posted to handler (including ImageReader
     * callbacks) run on it one at a time in posting order.
     */
    private val worker = HandlerThread("yctc-iso-uvc").also { it.start() }
    private val handler = Handler(worker.looper)

    private var monitor: USBMonitor? = null
    private var camera: UVCCamera? = null
    private var imageReader: ImageReader? = null

    /**
     * Written on the worker thread and read through isRunning from any thread.
     */
    @Volatile
    private var opened = false

    @Volatile
    private var frameCount: Long = 0
    /**
     * Elapsed-realtime nanoseconds of the last logging tick; 0 means there has been no tick yet.
     */
    private var lastTickNs: Long = 0

    /** Always "H265" on this path. */
    val chosenFourcc: String = "H265"

    /** Always 0 on this path. */
    val clockHz: Int = 0

    val isRunning: Boolean get() = opened

    fun start() {
        val m = USBMonitor(context, object : USBMonitor.OnDeviceConnectListener {
            override fun onAttach(d: UsbDevice?) = Unit
            override fun onDetach(d: UsbDevice?) = Unit

            override fun onConnect(d: UsbDevice?, ctrl: USBMonitor.UsbControlBlock?, createNew: Boolean) {
                // Only the constructor's device is opened; events for other devices or without a
                // control block are ignored.
                if (d == null || d.deviceId != device.deviceId || ctrl == null) return
                handler.post { openCamera(ctrl) }
            }

            // No device ID check is made here, so any disconnect reported by this monitor closes
            // the camera.
            override fun onDisconnect(d: UsbDevice?, ctrl: USBMonitor.UsbControlBlock?) {
                handler.post { closeCamera() }
            }

            override fun onCancel(d: UsbDevice?) {
                onState(false, "USB permission cancelled")
            }
        })
        m.register()
        // The outcome arrives later as onConnect (granted) or onCancel (refused).
        m.requestPermission(device)
        monitor = m
    }

    private fun openCamera(ctrl: USBMonitor.UsbControlBlock) {
        try {
            val cam = UVCCamera()
            cam.open(ctrl)
            // Stored as soon as it is open, so closeCamera destroys it if a later step throws.
            camera = cam

            cam.setPreviewSize(
                chosenWidth,
                chosenHeight,
                fps,
                fps,
                2,
                1.0f,
            )

            cam.setFrameCallback(
                { buf ->
                    buf ?: return@setFrameCallback
                    val len = buf.remaining()
                    val bytes = ByteArray(len)
                    // duplicate() reads from a view, so the callback buffer's own position is left
                    // unchanged; len counts bytes from position to limit.
                    buf.duplicate().get(bytes)
                    val ts = SystemClock.elapsedRealtimeNanos()
                    val n = ++frameCount
                    // A log line is written once every fps frames, and fps below 1 is treated as
                    // 1; with fps=30 it is written at frames 30, 60, 90.
                    if (n % fps.coerceAtLeast(1) == 0L) {
                        val fpsNow = if (lastTickNs > 0) {
                            // Rate is frames per interval divided by the seconds since the last
                            // tick; 30 frames over 1.2 s gives 25.0 fps, and the first tick
                            // reports 0.0.
                            fps / ((ts - lastTickNs) / 1e9)
                        } else {
                            0.0
                        }
                        lastTickNs = ts
                        Log.i(
                            "YctcIsoUvcCamera",
                            "frame #$n size=${len}B ${"%.1f".format(fpsNow)}fps",
                        )
                    }
                    // Called for every non-null buffer, whether or not a log line was written.
                    onFrame(bytes, ts)
                },
                7,
            )

            // The preview surface is only a sink; its images are dropped as they arrive.
            val reader = ImageReader.newInstance(
                chosenWidth,
                chosenHeight,
                PixelFormat.RGBA_8888,
                2,
            )
            reader.setOnImageAvailableListener(
                { r -> runCatching { r.acquireLatestImage()?.close() } },
                handler,
            )
            imageReader = reader

            // The surface must be attached before startPreview.
            cam.setPreviewDisplay(reader.surface)
            cam.startPreview()
            // opened is set only after preview starts, so isRunning stays false if any step above
            // throws.
            opened = true
            Log.i("YctcIsoUvcCamera", "ISO H265 stream started ${chosenWidth}x${chosenHeight}@$fps")
            onState(true, "H265 ${chosenWidth}x${chosenHeight} ISO")
        } catch (t: Throwable) {
            Log.e("YctcIsoUvcCamera", "openCamera failed", t)
            CrashLog.writeException(context, "yctc.iso.open", t)
            onState(false, "ISO UVC open: ${t.message}")
            // Releases whatever was stored before the throw and resets opened.
            closeCamera()
        }
    }

    /**
     * Each release runs in its own runCatching, so a throw from one still lets the rest and the
     * null resets run; with nothing open, only the flag and fields are reset.
     */
    private fun closeCamera() {
        opened = false
        runCatching { camera?.stopPreview() }
        runCatching { camera?.destroy() }
        runCatching { imageReader?.close() }
        camera = null
        imageReader = null
    }

    fun stop() {
        // Queued behind any pending open or close, and quitSafely comes last so the teardown
        // itself completes.
        handler.post {
            closeCamera()
            runCatching { monitor?.unregister() }
            runCatching { monitor?.destroy() }
            monitor = null
            worker.quitSafely()
        }
    }

    companion object {
        /**
         * True when a video-streaming interface (class 14, subclass 2) of the
         * device exposes an isochronous IN endpoint.
         */
        fun isRequired(device: UsbDevice): Boolean {
            // Collects the endpoints of every interface with class 14 and subclass 2.
            val endpoints = (0 until device.interfaceCount)
                .map { device.getInterface(it) }
                .filter { it.interfaceClass == 14 && it.interfaceSubclass == 2 }
                .flatMap { iface -> (0 until iface.endpointCount).map { iface.getEndpoint(it) } }
                .map { it.type to it.direction }
            return requiresIso(endpoints)
        }

        /** Pure core of [isRequired] — (type, direction) pairs, JVM-testable. */
        internal fun requiresIso(endpoints: List<Pair<Int, Int>>): Boolean =
            endpoints.any {
                // Both must match on one endpoint: a bulk IN or an isochronous OUT endpoint alone
                // yields false, and an empty list yields false.
                it.second == android.hardware.usb.UsbConstants.USB_DIR_IN &&
                    it.first == android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_ISOC
            }
    }
}
