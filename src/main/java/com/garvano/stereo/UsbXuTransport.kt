/*
 * Sends UVC extension-unit GET_CUR and SET_CUR requests to the camera's control interface,
 * addressed by the index built at construction. The interface is looked up and claimed once when
 * the object is created. Each transfer must move exactly the requested number of bytes, or a
 * CalibXu.XuError is thrown. close() releases the interface only if that claim succeeded.
 */
package com.garvano.stereo

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface

/**
 * XuTransport backed by UVC GET_CUR/SET_CUR on the camera's VideoControl
 * interface, extension unit id 10.
 */
class UsbXuTransport(
    private val conn: UsbDeviceConnection,
    device: UsbDevice,
    private val timeoutMs: Int = 3000,
) : XuTransport, AutoCloseable {

    /**
     * If no interface has this id, iface stays null and claimed stays false, yet getCur and setCur
     * still send requests with this index.
     */
    private val vc = CalibrationReader.vcInterfaceNumber(device)
    private val iface: UsbInterface? = (0 until device.interfaceCount)
        .map { device.getInterface(it) }.firstOrNull { it.id == vc }
    private val claimed: Boolean = iface?.let { conn.claimInterface(it, true) } ?: false

    // wIndex: unit id in the high byte, interface number in the low byte.
    private val index = (CalibXu.UNIT shl 8) or (vc and 0xff)

    override fun getCur(selector: Int, length: Int): ByteArray {
        val buf = ByteArray(length)
        val br = conn.controlTransfer(REQUEST_TYPE_GETCUR, REQ_GET_CUR, selector shl 8, index, buf, buf.size, timeoutMs)
        // A negative error result and a short read both fail this exact-length check.
        if (br != buf.size) throw CalibXu.XuError(
            "GET_CUR selector 0x%02x returned %d, expected %d".format(selector, br, length))
        return buf
    }

    override fun setCur(selector: Int, payload: ByteArray) {
        val br = conn.controlTransfer(REQUEST_TYPE_SETCUR, REQ_SET_CUR, selector shl 8, index, payload, payload.size, timeoutMs)
        if (br != payload.size) throw CalibXu.XuError(
            "SET_CUR selector 0x%02x rejected (%d)".format(selector, br))
    }

    override fun close() {
        if (claimed) iface?.let { runCatching { conn.releaseInterface(it) } }
    }

    companion object {
        private const val REQUEST_TYPE_GETCUR = 0xa1
        private const val REQUEST_TYPE_SETCUR = 0x21
        private const val REQ_SET_CUR = 0x01
        private const val REQ_GET_CUR = 0x81
    }
}
