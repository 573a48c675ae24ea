// Stand-in for the USB stereo camera (a device). [device] is a UsbDevice built with the
// framework's own classes (UsbDevice.Builder, UsbConfiguration, UsbInterface, UsbEndpoint) with
// the vendor and product ids from BuildConfig; [connection] is a UsbDeviceConnection that answers
// what the host sends: the raw descriptors (VideoControl with camera terminal, Processing Unit 2
// and extension unit 10; VideoStreaming with an MJPEG and a frame-based H.265 format; CDC comm and
// data), class requests to the Processing Unit (sharpness), to XU 10 ([calibration], [controls]),
// to the VideoStreaming probe and commit ([video]) and to the CDC comm interface (line coding,
// control lines), and bulk transfers on the video endpoint and the sensor bridge ([board]).
package standin.camera

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.os.Parcelable
import com.garvano.stereo.engine.BuildConfig
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger

/**
 * Imitates a USB stereo camera for host code. It builds a UsbDevice from the framework's own
 * classes and assembles raw descriptors from the same interface list. A UsbDeviceConnection
 * subclass sends class requests to answer() and routes bulk transfers by endpoint address to the
 * video stream or the sensor board. After close(), interface calls return false and transfers
 * return -1.
 */
class StereoCamera(blob: ByteArray? = null) {
    val calibration = CalibrationStore(blob)
    val controls = EncoderControls()
    val video = VideoStream()
    val board = SensorBoard()

    /** Control transfers the host has made. */
    val controlTransfers = AtomicInteger()

    /** The interfaces a host has claimed and not released. */
    val claimed: MutableSet<Int> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    @Volatile var sharpness = 101
        private set
    @Volatile var lineCoding = ByteArray(7)
        private set
    @Volatile var controlLines = 0
        private set

    private class Ep(val address: Int, val attributes: Int, val mps: Int, val interval: Int, val extra: ByteArray = ByteArray(0))
    private class Iface(val id: Int, val cls: Int, val sub: Int, val proto: Int, val extra: ByteArray, val eps: List<Ep>)

    private val ifaces = listOf(
        Iface(VC, 0x0E, 1, 0, videoControl(), listOf(Ep(0x81, 3, 16, 8, d(0x25, 3, 16, 0)))),
        Iface(VS, 0x0E, 2, 0, videoStreaming(), listOf(Ep(VIDEO_IN, 2, VideoStream.MPS, 0))),
        Iface(COMM, 0x02, 2, 1, d(0x24, 0, 0x10, 1) + d(0x24, 1, 0, DATA) + d(0x24, 2, 2) + d(0x24, 6, COMM, DATA),
            listOf(Ep(0x83, 3, 16, 16))),
        Iface(DATA, 0x0A, 0, 0, ByteArray(0), listOf(Ep(BRIDGE_OUT, 2, 512, 0), Ep(BRIDGE_IN, 2, 512, 0))),
    )

    val device: UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/001/004", BuildConfig.USB_VENDOR_ID, BuildConfig.USB_PRODUCT_ID, 0xEF, 2, 1,
        "Garvano", BuildConfig.DEVICE_DISPLAY_NAME, "1.00",
        arrayOf(UsbConfiguration(1, null, 0x80, 250).apply {
            setInterfaces(Array<Parcelable>(ifaces.size) { i ->
                val f = ifaces[i]
                UsbInterface(f.id, 0, null, f.cls, f.sub, f.proto).apply {
                    setEndpoints(Array<Parcelable>(f.eps.size) { UsbEndpoint(f.eps[it].address, f.eps[it].attributes, f.eps[it].mps, f.eps[it].interval) })
                }
            })
        }),
        SERIAL, false, false, false, false, true,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = SERIAL
    })

    private val raw: ByteArray = run {
        val body = ByteArrayOutputStream()
        for (f in ifaces) {
            if (f.id == VC || f.id == COMM) body.write(d(0x0B, f.id, 2, f.cls, if (f.id == VC) 3 else 2, 0, 0))
            body.write(d(0x04, f.id, 0, f.eps.size, f.cls, f.sub, f.proto, 0))
            body.write(f.extra)
            for (e in f.eps) body.write(d(0x05, e.address, e.attributes, e.mps and 0xff, e.mps ushr 8, e.interval) + e.extra)
        }
        val config = d(0x02, 0, 0, ifaces.size, 1, 0, 0x80, 250) + body.toByteArray()
        config[2] = config.size.toByte(); config[3] = (config.size ushr 8).toByte()
        d(0x01, 0x00, 0x02, 0xEF, 2, 1, 64, BuildConfig.USB_VENDOR_ID and 0xff, BuildConfig.USB_VENDOR_ID ushr 8,
            BuildConfig.USB_PRODUCT_ID and 0xff, BuildConfig.USB_PRODUCT_ID ushr 8, 0, 1, 1, 2, 3, 1) + config
    }

    val connection: UsbDeviceConnection = Connection()

    private inner class Connection : UsbDeviceConnection(device) {
        @Volatile private var closed = false

        override fun getRawDescriptors(): ByteArray = raw.copyOf()

        override fun claimInterface(intf: UsbInterface?, force: Boolean) =
            (!closed && ifaces.any { it.id == intf?.id }).also { if (it) claimed += intf!!.id }

        override fun releaseInterface(intf: UsbInterface?): Boolean {
            if (intf?.id == VS) video.stop()
            return (!closed && ifaces.any { it.id == intf?.id }).also { if (it) claimed -= intf!!.id }
        }

        override fun setInterface(intf: UsbInterface?) = !closed && ifaces.any { it.id == intf?.id } && intf?.alternateSetting == 0

        // Closing a real connection makes the kernel release every interface the handle claimed,
        // but here claimed keeps its ids.
        override fun close() { closed = true; video.stop() }

        override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) =
            controlTransfer(requestType, request, value, index, buffer, 0, length, timeout)

        override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int, timeout: Int): Int {
            if (closed) return -1
            controlTransfers.incrementAndGet()
            val input = requestType and 0x80 != 0
            // Only class requests to an interface reach answer() here (0x21 OUT, 0xA1 IN), and
            // standard requests get -1, although a real device must answer standard requests such
            // as GET_DESCRIPTOR. A null buffer with a nonzero length also gives -1 here, where the
            // framework's controlTransfer throws IllegalArgumentException for a buffer out of
            // bounds.
            if (requestType and 0x7f != 0x21 || (length > 0 && buffer == null)) return -1
            val out = if (input) null else buffer?.copyOfRange(offset, offset + length) ?: ByteArray(0)
            val reply = answer(request, value, index, out, length) ?: return -1
            if (!input) return length
            val n = minOf(length, reply.size)
            System.arraycopy(reply, 0, buffer!!, offset, n)
            return n
        }

        override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray?, length: Int, timeout: Int) =
            bulkTransfer(endpoint, buffer, 0, length, timeout)

        override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray?, offset: Int, length: Int, timeout: Int): Int {
            if (closed || buffer == null) return -1
            return when (endpoint?.address) {
                VIDEO_IN -> video.read(buffer, offset, length, timeout)
                BRIDGE_IN -> board.read(buffer, offset, length, timeout)
                BRIDGE_OUT -> board.write(buffer, offset, length)
                else -> -1
            }
        }
    }

    /** A class request to an interface: the reply (IN), an empty array when taken (OUT), null to stall. */
    private fun answer(request: Int, value: Int, index: Int, out: ByteArray?, length: Int): ByteArray? {
        val selector = value ushr 8
        val unit = index ushr 8
        val strict = { r: ByteArray? -> r?.takeIf { out != null || it.size == length } }
        return when (index and 0xff) {
            VC -> when (unit) {
                PU -> strict(if (selector != 8) null else when (request) {
                    SET_CUR -> out?.takeIf { it.size == 2 && (it[1].toInt() == 0) }?.also { sharpness = it[0].toInt() and 0xff }?.let { ByteArray(0) }
                    GET_CUR -> byteArrayOf(sharpness.toByte(), 0)
                    0x82 -> byteArrayOf(0, 0)
                    0x83 -> byteArrayOf(-1, 0)
                    0x84 -> byteArrayOf(1, 0)
                    0x87 -> byteArrayOf(101, 0)
                    0x85 -> byteArrayOf(2, 0)
                    0x86 -> byteArrayOf(3)
                    else -> null
                })
                XU -> strict(when {
                    request == SET_CUR -> out?.takeIf {
                        if (selector in 2..5) calibration.set(selector, it) else controls.set(selector, it)
                    }?.let { ByteArray(0) }
                    selector in 2..5 && request == GET_CUR -> calibration.get(selector)
                    selector in 2..5 && request == 0x85 -> byteArrayOf(intArrayOf(16, 60, 16, 8)[selector - 2].toByte(), 0)
                    selector in 2..5 && request == 0x86 -> byteArrayOf(if (selector == 3 || selector == 4) 3 else 1)
                    else -> controls.get(request, selector, length)
                })
                else -> null
            }
            VS -> when {
                unit != 0 || selector !in 1..2 -> null
                request == SET_CUR -> out?.takeIf { video.setProbe(it, selector == 2) }?.let { ByteArray(0) }
                request == GET_CUR -> video.getProbe()
                else -> null
            }
            COMM -> when (request) {
                0x20 -> out?.takeIf { it.size == 7 }?.also { lineCoding = it }?.let { ByteArray(0) }
                0x21 -> lineCoding.copyOf()
                0x22 -> ByteArray(0).also { controlLines = value } // DTR bit 0, RTS bit 1
                else -> null
            }
            else -> null
        }
    }

    private fun videoControl(): ByteArray {
        val units = d(0x24, 2, 1, 0x01, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0) + // camera terminal 1
            d(0x24, 5, PU, 1, 0, 0, 2, 0x08, 0, 0) + // Processing Unit 2: sharpness
            d(0x24, 6, XU, *IntArray(16) { 0x40 + it }, 6, 1, PU, 2, 0x5E, 0x01, 0) + // XU 10: selectors 2-5, 7, 9
            d(0x24, 3, 3, 0x01, 0x01, 0, XU, 0) // streaming output terminal 3
        val total = 13 + units.size
        val clock = VideoStream.CLOCK_HZ
        return d(0x24, 1, 0x10, 0x01, total and 0xff, total ushr 8, clock and 0xff, (clock ushr 8) and 0xff,
            (clock ushr 16) and 0xff, clock ushr 24, 1, VS) + units
    }

    private fun videoStreaming(): ByteArray {
        val body = ByteArrayOutputStream()
        for (f in video.formats) {
            body.write(if (f.frameBased) d(0x24, 0x10, f.index, f.sizes.size, *f.fourcc.map { it.code }.toIntArray(),
                0, 0, 0x10, 0, 0x80, 0, 0, 0xAA, 0, 0x38, 0x9B, 0x71, 16, 1, 0, 0, 0, 0, 1)
            else d(0x24, 0x06, f.index, f.sizes.size, 1, 1, 0, 0, 0, 0))
            for (s in f.sizes) {
                val bits = s.width * s.height * 8
                val common = intArrayOf(s.index, 0, s.width and 0xff, s.width ushr 8, s.height and 0xff, s.height ushr 8) +
                    le(bits) + le(bits * 30)
                val intervals = s.intervals.flatMap { le(it).toList() }.toIntArray()
                body.write(if (f.frameBased) d(0x24, 0x11, *common, *le(s.intervals[0]), s.intervals.size, 0, 0, 0, 0, *intervals)
                else d(0x24, 0x07, *common, *le(s.width * s.height * 2), *le(s.intervals[0]), s.intervals.size, *intervals))
            }
        }
        val total = 13 + video.formats.size + body.size()
        return d(0x24, 1, video.formats.size, total and 0xff, total ushr 8, VIDEO_IN, 0, 3, 0, 0, 0, 1,
            *IntArray(video.formats.size)) + body.toByteArray()
    }

    private fun le(v: Int) = intArrayOf(v and 0xff, (v ushr 8) and 0xff, (v ushr 16) and 0xff, v ushr 24)

    /** One descriptor: bLength, bDescriptorType, then the given bytes. */
    private fun d(type: Int, vararg b: Int) = byteArrayOf((b.size + 2).toByte(), type.toByte()) + ByteArray(b.size) { b[it].toByte() }

    companion object {
        const val SERIAL = "0451A7C3"
        const val VC = 0
        const val VS = 1
        const val COMM = 2
        const val DATA = 3
        const val PU = 2
        const val XU = 10
        const val VIDEO_IN = 0x82
        const val BRIDGE_IN = 0x84
        const val BRIDGE_OUT = 0x04
        private const val SET_CUR = 0x01
        private const val GET_CUR = 0x81
    }
}
