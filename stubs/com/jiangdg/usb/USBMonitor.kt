// Stand-in for the UVC driver library's USBMonitor (its native code is not served): asks for
// permission to a USB device and, once it is held, opens the device through UsbManager and hands
// the connection to the listener. Only the members YctcIsoUvcCamera calls.
package com.jiangdg.usb

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager

class USBMonitor(context: Context, private val listener: OnDeviceConnectListener) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private var registered = false
    private val blocks = ArrayList<UsbControlBlock>()

    interface OnDeviceConnectListener {
        fun onAttach(d: UsbDevice?)
        fun onDetach(d: UsbDevice?)
        fun onConnect(d: UsbDevice?, ctrl: UsbControlBlock?, createNew: Boolean)
        fun onDisconnect(d: UsbDevice?, ctrl: UsbControlBlock?)
        fun onCancel(d: UsbDevice?)
    }

    /** An open connection to one device. */
    class UsbControlBlock(val device: UsbDevice, val connection: UsbDeviceConnection)

    fun register() {
        registered = true
        usbManager.deviceList.values.forEach { listener.onAttach(it) }
    }

    fun unregister() {
        registered = false
    }

    fun requestPermission(device: UsbDevice) {
        val connection = if (registered && usbManager.hasPermission(device)) usbManager.openDevice(device) else null
        if (connection == null) {
            listener.onCancel(device)
            return
        }
        val block = UsbControlBlock(device, connection)
        blocks += block
        listener.onConnect(device, block, true)
    }

    fun destroy() {
        blocks.forEach {
            listener.onDisconnect(it.device, it)
            it.connection.close()
        }
        blocks.clear()
        registered = false
    }
}
