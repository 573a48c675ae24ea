package com.garvano.stereo

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.util.Log

// Sets the UVC Processing Unit's Sharpness control with a class SET_CUR request on the
// VideoControl interface.
object CameraControl {
    private const val TAG = "CameraControl"

    private const val BM_SET = 0x21 // host→device, class, interface
    private const val SET_CUR = 0x01
    private const val PU_SHARPNESS = 0x08 // Processing Unit sharpness control selector
    private const val VC_PROCESSING_UNIT = 0x05
    private const val TIMEOUT = 500
    const val DEFAULT_SHARPNESS = 101

    // bUnitID of the VideoControl Processing Unit, parsed from the raw descriptors
    // (wIndex = unitID<<8 | vcInterfaceNumber).
    private fun processingUnitId(raw: ByteArray): Int {
        var i = 0
        // Each descriptor needs four bytes here: bLength, bDescriptorType, subtype and bUnitID.
        while (i + 3 < raw.size) {
            val len = raw[i].toInt() and 0xff
            // A length under 2 would never advance, and an overrun means truncated data; either
            // ends the walk with -1.
            if (len < 2 || i + len > raw.size) break
            val type = raw[i + 1].toInt() and 0xff // 0x24 = CS_INTERFACE
            if (type == 0x24 && (raw[i + 2].toInt() and 0xff) == VC_PROCESSING_UNIT) {
                return raw[i + 3].toInt() and 0xff // bUnitID
            }
            i += len
        }
        return -1
    }

    // wValue is LE; `value` is clamped to 0..255.
    fun applySharpness(conn: UsbDeviceConnection, device: UsbDevice, value: Int = DEFAULT_SHARPNESS, claimVc: Boolean = true) {
        // Null descriptors count as empty, so the lookup yields -1 and nothing is sent.
        val unitId = processingUnitId(conn.rawDescriptors ?: ByteArray(0))
        if (unitId < 0) {
            Log.w(TAG, "no Processing Unit in descriptors; sharpness not set")
            return
        }
        val vcIface = CalibrationReader.vcInterfaceNumber(device)
        val ui = (0 until device.interfaceCount).map { device.getInterface(it) }
            .firstOrNull { it.id == vcIface }
        // The VC interface is only claimed (and released afterwards) when `claimVc` is set.
        val claimed = claimVc && ui != null && conn.claimInterface(ui, true)
        try {
            val v = value.coerceIn(0, 0xff)
            // wValue puts the selector in the high byte (0x0800); wIndex for unit 2 on interface 0
            // is 0x0200.
            val r = conn.controlTransfer(
                BM_SET, SET_CUR, PU_SHARPNESS shl 8, (unitId shl 8) or (vcIface and 0xff),
                byteArrayOf((v and 0xff).toByte(), ((v ushr 8) and 0xff).toByte()), 2, TIMEOUT,
            )
            Log.i(TAG, "set sharpness=$v (pu=$unitId vc=$vcIface claimVc=$claimVc) r=$r")
        } finally {
            // Release only what this call claimed; a failed release is ignored.
            if (claimed && ui != null) runCatching { conn.releaseInterface(ui) }
        }
    }
}
