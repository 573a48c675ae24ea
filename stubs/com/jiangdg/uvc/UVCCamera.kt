// Stand-in for the UVC driver library's UVCCamera (its native code is not served): picks the format
// of the requested frame format (0 uncompressed, 1 MJPEG, 2 frame-based H.264/H.265) and the frame of
// the preview size from the device's descriptors, negotiates them with a UVC probe and commit,
// reads its video endpoint in transfers of the committed payload size, joins the UVC payloads into
// frames and hands each one to the frame callback. Only the members YctcIsoUvcCamera calls.
package com.jiangdg.uvc

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.view.Surface
import com.garvano.stereo.UvcControl
import com.garvano.stereo.UvcDepacketizer
import com.garvano.stereo.UvcDescriptors
import com.jiangdg.usb.USBMonitor
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class UVCCamera {
    private var block: USBMonitor.UsbControlBlock? = null
    private var streaming: UsbInterface? = null
    private var width = 0
    private var height = 0
    private var fps = 0
    private var mode = 0
    private var callback: IFrameCallback? = null
    private var reader: Thread? = null
    @Volatile private var running = false

    fun open(ctrl: USBMonitor.UsbControlBlock) {
        val device = ctrl.device
        streaming = (0 until device.interfaceCount).map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_VIDEO && it.interfaceSubclass == 2 }
            ?: throw IOException("no VideoStreaming interface")
        if (!ctrl.connection.claimInterface(streaming, true)) throw IOException("claim VideoStreaming failed")
        block = ctrl
    }

    fun setPreviewSize(width: Int, height: Int, minFps: Int, maxFps: Int, mode: Int, bandwidth: Float) {
        this.width = width
        this.height = height
        this.fps = maxFps
        this.mode = mode
    }

    fun setFrameCallback(callback: IFrameCallback?, pixelFormat: Int) {
        this.callback = callback
    }

    /** Preview pictures are not decoded here; the surface only receives none. */
    fun setPreviewDisplay(surface: Surface?) = Unit

    fun startPreview() {
        val ctrl = block ?: throw IllegalStateException("camera is not open")
        val vs = streaming!!
        val endpoint: UsbEndpoint = (0 until vs.endpointCount).map { vs.getEndpoint(it) }
            .firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
            ?: throw IOException("no video IN endpoint")
        val conn = ctrl.connection
        val kind = mapOf("MJPG" to 1, "H264" to 2, "AVC1" to 2, "H265" to 2, "HEVC" to 2)
        val format = UvcDescriptors.parseFormats(conn.rawDescriptors ?: ByteArray(0))
            .firstOrNull { (kind[it.fourcc] ?: 0) == mode && it.frames.any { f -> f.width == width && f.height == height } }
            ?: throw IllegalArgumentException("unsupported preview size ${width}x$height")
        val size = format.frames.first { it.width == width && it.height == height }
        // Probe the chosen format, frame and rate, then commit what the device answers.
        val probe = UvcControl.buildProbe(format.index, size.index, if (fps > 0) 10_000_000 / fps else size.defaultInterval100ns)
        if (conn.controlTransfer(0x21, 0x01, 0x01 shl 8, vs.id, probe, probe.size, 500) < 0 ||
            conn.controlTransfer(0xa1, 0x81, 0x01 shl 8, vs.id, probe, probe.size, 500) < 0 ||
            conn.controlTransfer(0x21, 0x01, 0x02 shl 8, vs.id, probe, probe.size, 500) < 0
        ) throw IOException("probe/commit failed")
        running = true
        // The payloads are joined into frames as the project's own UVC path does.
        val depacketizer = UvcDepacketizer { frame, _, _ -> callback?.onFrame(ByteBuffer.wrap(frame)) }
        reader = thread(isDaemon = true, name = "uvccamera-stream") {
            val buf = ByteArray(UvcControl.parseMaxPayloadTransferSize(probe).takeIf { it > 0 } ?: endpoint.maxPacketSize)
            while (running) {
                val n = conn.bulkTransfer(endpoint, buf, buf.size, 500)
                if (n > 0) depacketizer.onPayload(buf, n)
            }
        }
    }

    fun stopPreview() {
        running = false
        reader?.join(1000)
        reader = null
    }

    fun destroy() {
        stopPreview()
        block?.let { ctrl -> streaming?.let { ctrl.connection.releaseInterface(it) } }
        block = null
    }
}
