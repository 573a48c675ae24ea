/*
 * Tests the USB video paths against a simulated stereo camera: the bulk-transfer UsbVideo, the
 * isochronous UVC camera reached through a shadowed UsbManager, a short probe reply, and the UVC
 * payload depacketizer on its own. pollUntil waits for frames that arrive on other threads, and
 * the shadow's companion camera decides which device openDevice will return.
 */
package com.garvano.stereo

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import standin.camera.StereoCamera
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Checks the condition every 5 ms for up to 3 s and throws IllegalStateException once the deadline
 * passes. The condition is tested before the clock, so one that already holds returns at once.
 */
internal fun pollUntil(ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 3000
    while (!ok()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

/** UsbManager hands out the camera stand-in's connection once permission is held. */
@Implements(UsbManager::class)
class CameraUsbManager : ShadowUsbManager() {
    /**
     * Returns the camera's connection only for a device with the same name; any other device gets
     * null.
     */
    @Implementation
    override fun openDevice(device: UsbDevice?): UsbDeviceConnection? =
        camera?.takeIf { it.device.deviceName == device?.deviceName }?.connection

    /**
     * A test sets this before opening a device, and reset clears it, so other tests see a manager
     * that opens nothing.
     */
    companion object { var camera: StereoCamera? = null }
}

@RunWith(RobolectricTestRunner::class)
class UsbVideoTest {
    @After fun reset() { CameraUsbManager.camera = null }

    @Test fun usbVideoNegotiatesH265AtTheLargestFrameAndHandsWholeFrames() {
        val cam = StereoCamera()
        val got = CopyOnWriteArrayList<Pair<List<Byte>, Long>>()
        var state = ""
        // The state callback keeps its last "ok message" pair, and each frame is stored as its
        // bytes with its pts.
        val video = UsbVideo(cam.connection, cam.device, { ok, m -> state = "$ok $m" }) { f, _, pts, _ -> got += f.toList() to pts }
        assertTrue(video.start())
        pollUntil { got.size >= 4 }
        video.stop()

        // The message names the codec and the chosen size, 2560x960.
        assertEquals("true H265 2560x960", state)
        // The three values committed by the camera; the ISO test below expects the same list when
        // it asks for 30 fps.
        assertEquals(listOf(2, 2, 333_333), cam.video.committed?.toList())
        assertEquals(1_000_000, video.clockHz)
        val frames = got.toList()
        // The received frames must be a prefix of what the camera sent, each whole, in order and
        // with its own pts.
        assertEquals(cam.video.sent.take(frames.size).map { it.data.toList() to it.pts }, frames)
    }

    @Test @Config(shadows = [CameraUsbManager::class])
    fun isoCameraDeliversFramesThroughTheUvcDriver() {
        val cam = StereoCamera()
        CameraUsbManager.camera = cam
        val app = RuntimeEnvironment.getApplication()
        // Adding the device with true also grants permission, which the manager checks before it
        // opens the device.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(cam.device, true)
        val got = CopyOnWriteArrayList<List<Byte>>()
        val states = CopyOnWriteArrayList<String>()
        val iso = YctcIsoUvcCamera(app, cam.device, 2560, 960, 30, { ok, m -> states += "$ok $m" }) { f, _ -> got += f.toList() }
        iso.start()
        pollUntil { got.size >= 3 }
        iso.stop()

        // The first state names the codec, the size and the ISO path.
        assertEquals("true H265 2560x960 ISO", states.first())
        assertEquals(listOf(2, 2, 333_333), cam.video.committed?.toList())
        val frames = got.toList()
        assertEquals(cam.video.sent.take(frames.size).map { it.data.toList() }, frames)

        // A size the camera lacks fails at preview start, and the opened camera lets its interface go.
        val other = StereoCamera()
        CameraUsbManager.camera = other
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(other.device, true)
        val bad = YctcIsoUvcCamera(app, other.device, 1234, 567, 30, { ok, m -> states += "$ok $m" }) { _, _ -> }
        bad.start()
        pollUntil { states.size > 1 }
        // The size 1234x567 is not offered by the camera, so start reports failure with this
        // message.
        assertEquals("false ISO UVC open: unsupported preview size 1234x567", states[1])
        // Waits until the second camera holds no claimed interface, showing the failed open
        // released it.
        pollUntil { other.claimed.isEmpty() }
        bad.stop()
    }

    @Test fun aShortProbeReplyIsCommittedAtItsOwnLength() {
        val cam = StereoCamera()
        val c = cam.connection
        var committed = 0
        // An older device answers the probe with 26 bytes.
        val old = object : UsbDeviceConnection(cam.device) {
            // Each call is passed through to the camera's own connection, except controlTransfer
            // below.
            override fun claimInterface(intf: UsbInterface?, force: Boolean) = c.claimInterface(intf, force)
            override fun releaseInterface(intf: UsbInterface?) = c.releaseInterface(intf)
            override fun getRawDescriptors() = c.rawDescriptors
            override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray?, length: Int, timeout: Int) =
                c.bulkTransfer(endpoint, buffer, length, timeout)
            override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
                // By the USB and UVC standards, 0x21 is a class request from host to interface,
                // and a value of 0x200 selects the commit control, so committed records the commit
                // length.
                if (requestType == 0x21 && value == 0x200) committed = length
                val n = c.controlTransfer(requestType, request, value, index, buffer, length, timeout)
                // Replies to 0xa1 (class, device to host) requests are cut to 26 bytes, and the
                // rest of the buffer is zeroed.
                return if (requestType == 0xa1) minOf(n, 26).also { buffer!!.fill(0, 26, length) } else n
            }
        }
        val video = UsbVideo(old, cam.device, { _, _ -> }) { _, _, _, _ -> }
        assertTrue(video.start())
        video.stop()
        // The commit is sent at the 26 bytes the device answered with, not at the full buffer
        // length.
        assertEquals(26, committed)
    }

    @Test fun depacketizerEndsFramesOnEofOrFidToggleAndDropsErrors() {
        val out = mutableListOf<Triple<String, Long, Boolean>>()
        val d = UvcDepacketizer { f, pts, has -> out += Triple(String(f), pts, has) }
        fun send(info: Int, data: String, pts: Int = -1) {
            // Either a two-byte header of length and info, or six bytes with bit 0x04 set and a
            // four-byte pts whose low byte is given.
            val head = if (pts < 0) byteArrayOf(2, info.toByte()) else byteArrayOf(6, (info or 4).toByte(), pts.toByte(), 0, 0, 0)
            val b = head + data.toByteArray()
            // The three extra bytes past the given length check that onPayload reads only up to
            // that length.
            d.onPayload(b + ByteArray(3), b.size)
        }
        send(0x80, "ab", pts = 7)
        send(0x80, "cd", pts = 9)
        send(0x82, "ef") // EOF
        send(0x81, "gh")
        send(0x80, "ij") // FID toggles: "gh" ends
        send(0xC0, "xx") // ERR: "ij" is dropped with it
        d.onPayload(byteArrayOf(12, 0x80.toByte(), 1), 3) // header longer than the payload
        send(0x82, "kl")

        // abcdef joins the payloads up to EOF and keeps the first pts, 7, although the second
        // payload carried 9. gh ends when FID toggles, has no pts, and comes out as -1 with the
        // flag false.
        assertEquals(listOf(Triple("abcdef", 7L, true), Triple("gh", -1L, false), Triple("kl", -1L, false)), out)
        assertEquals(3L, d.framesEmitted)
        // The two dropped payloads are the ERR payload and the one with the over-long header. The
        // partial ij frame dropped with the error is not counted here.
        assertEquals(2L, d.payloadsDropped)
    }
}
