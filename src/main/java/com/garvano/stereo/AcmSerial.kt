package com.garvano.stereo

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.util.Log
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Minimal CDC-ACM serial reader built on Android's own
 * android.hardware.usb APIs:
 *
 *   - dev.interfaces                       → find CDC-Data (class 0x0A)
 *   - conn.claimInterface(iface, force)
 *   - conn.bulkTransfer(epIn, buf, len, t) → draining at the endpoint
 *
 * RX is the main path; [write] sends raw bytes to the OUT endpoint
 * when the interface has one.
 *
 * Threading: [startReader] spins up a dedicated Thread that calls
 * `onBytes` with whatever `bulkTransfer` returned. [close] stops it.
 */
class AcmSerial(
    private val conn: UsbDeviceConnection,
    private val dataIface: UsbInterface,
    private val commsIfaceId: Int,
    private val epIn: UsbEndpoint,
    private val epOut: UsbEndpoint?,
) {
    private val claimed: Boolean

    init {
        // force = true lets Android detach a kernel driver already bound to the interface before
        // claiming it.
        claimed = conn.claimInterface(dataIface, true)
        // Failure throws instead of returning, so open() can throw IOException despite its
        // nullable result.
        if (!claimed) throw java.io.IOException("claimInterface(${dataIface.id}) failed")

        // Set line coding and control line state.
        //   SET_LINE_CODING (class 0x21, request 0x20):
        //     dwDteRate  = 0x000e1000 = 921600
        //     bCharFormat = 0 (1 stop bit), bParityType = 0 (none), bDataBits = 8
        conn.controlTransfer(
            0x21,   // bmRequestType: host→device, class, interface
            0x20,   // bRequest = SET_LINE_CODING
            0,      // wValue
            commsIfaceId, // wIndex
            byteArrayOf(0, 0x10, 0x0e, 0, 0, 0, 8.toByte()), // dwDteRate LE, stop, parity, databits
            7,
            200
        )
        //   SET_CONTROL_LINE_STATE (class 0x21, request 0x22):
        //     bit0 = DTR, bit1 = RTS
        conn.controlTransfer(
            0x21,
            0x22,
            0x03,   // DTR + RTS asserted
            commsIfaceId,
            null,
            0,
            200
        )
        Log.i(TAG, "AcmSerial ready data=${dataIface.id} comms=$commsIfaceId in=0x${epIn.address.toString(16)}")
    }

    /** Write raw bytes to the CDC OUT endpoint. Returns false if there is
     *  no OUT endpoint or a transfer reported an error; partial writes
     *  loop until the full payload lands or until a hard error. */
    fun write(bytes: ByteArray, timeoutMs: Int = 500): Boolean {
        val out = epOut ?: return false
        var off = 0
        while (off < bytes.size) {
            // The offset overload sends only the unsent tail, starting at off, on each pass.
            val n = conn.bulkTransfer(out, bytes, off, bytes.size - off, timeoutMs)
            if (n < 0) return false
            off += n
        }
        return true
    }

    /**
     * Volatile so the reader thread sees the false written by close() from another thread.
     */
    @Volatile
    private var running = false
    private var readerThread: Thread? = null

    /** Start the reader loop; `onBytes` is called with each drained
     *  buffer. It MUST return quickly — heavy work should push onto
     *  another queue. If `onBytes` throws, it is logged and reading goes on. */
    fun startReader(onBytes: (ByteArray, Int) -> Unit) {
        running = true
        readerThread = thread(name = "acm-imu-reader", isDaemon = true) {
            // At least 512 bytes, or the endpoint's max packet size when that is larger.
            val buf = ByteArray(maxOf(512, epIn.maxPacketSize))
            while (running) {
                // The 500 ms timeout bounds how long the loop takes to notice running = false.
                val n = conn.bulkTransfer(epIn, buf, buf.size, 500)
                if (n > 0) {
                    // buf is reused on every read: only the first n bytes are valid and they are
                    // overwritten on the next pass, so callers must copy what they keep.
                    try { onBytes(buf, n) } catch (e: Throwable) {
                        Log.w(TAG, "onBytes threw: $e")
                    }
                }
                // n <= 0 means timeout or error; loop again.
            }
        }
    }

    fun close() {
        running = false
        // 800 ms outlasts one 500 ms read timeout, so the reader normally exits before the
        // interface is released.
        try { readerThread?.join(800) } catch (_: InterruptedException) {}
        try { conn.releaseInterface(dataIface) } catch (_: Throwable) {}
        // NOTE: [conn] is not closed here.
    }

    companion object {
        private const val TAG = "AcmSerial"

        fun open(conn: UsbDeviceConnection, device: UsbDevice): AcmSerial? {
            // Find the CDC-Data interface (class 0x0A).
            val dataIface = (0 until device.interfaceCount)
                .map { device.getInterface(it) }
                .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
                ?: run { Log.w(TAG, "no CDC-Data (class 0x0A) interface"); return null }
            // Subclass 2 is ACM. Without a matching comms interface, the control requests are
            // addressed to the data interface id.
            val commsIfaceId = (0 until device.interfaceCount)
                .map { device.getInterface(it) }
                .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM &&
                              it.interfaceSubclass == 2 }?.id
                ?: dataIface.id   // fallback

            // Find a BULK IN endpoint; the last matching one wins.
            val epIn = (0 until dataIface.endpointCount)
                .map { dataIface.getEndpoint(it) }
                .lastOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                              it.direction == UsbConstants.USB_DIR_IN }
                ?: run { Log.w(TAG, "CDC-Data missing bulk IN endpoint"); return null }
            val epOut = (0 until dataIface.endpointCount)
                .map { dataIface.getEndpoint(it) }
                .lastOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                              it.direction != UsbConstants.USB_DIR_IN }

            return AcmSerial(conn, dataIface, commsIfaceId, epIn, epOut)
        }

        /**
         * Checks the interface class only; open() can still return null when no bulk IN endpoint
         * exists.
         */
        fun hasDataInterface(device: UsbDevice): Boolean {
            return (0 until device.interfaceCount).any {
                device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_CDC_DATA
            }
        }
    }
}
