/*
 * Streams video from a USB camera whose VideoStreaming interface has a bulk endpoint. start() runs
 * in a fixed order: it logs every interface, finds the class-14 streaming and control interfaces,
 * claims the streaming one, picks a format and frame from the raw descriptors, runs probe/commit
 * in negotiate(), and only then starts the reader thread. The reader cuts incoming bytes into
 * payloads for UvcDepacketizer, whose frames reach onFrame on that thread. stop() clears the
 * shared running flag, waits for the thread and releases the interfaces.
 */
package com.garvano.stereo

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

/**
 * UVC streaming over USB bulk:
 *
 * 1. Claim the VideoStreaming interface.
 * 2. PROBE/COMMIT via USB control transfers using UvcControl payloads.
 * 3. Drain the VS bulk IN endpoint into UvcDepacketizer on a daemon reader thread.
 */
class UsbVideo(
    private val conn: UsbDeviceConnection,
    private val device: UsbDevice,
    private val onState: (Boolean, String) -> Unit,
    private val onFrame: (ByteArray, Long, Long, Boolean) -> Unit,
) {

    /**
     * Set by start(); stop() releases whichever of these is non-null, and vcInterface stays null
     * when no class-14, subclass-1 interface exists.
     */
    private var vsInterface: UsbInterface? = null
    private var vcInterface: UsbInterface? = null
    private var bulkIn: UsbEndpoint? = null
    private var readerThread: Thread? = null
    /**
     * Written by start(), by stop() and by the reader thread itself when reads keep failing, and
     * read by the reader loop on every pass.
     */
    @Volatile private var running = false

    /**
     * The chosen* values come from the selected descriptor frame before negotiation, so they are
     * set even if probe/commit then fails.
     */
    var chosenWidth = 0
        private set
    var chosenHeight = 0
        private set
    var chosenFourcc = ""
        private set
    var clockHz = 0
        private set

    /**
     * Becomes false once the reader gives up by itself, even though stop() was never called.
     */
    val isRunning get() = running && (readerThread?.isAlive == true)

    fun start(): Boolean {
        // Diagnostic: dump all interfaces/endpoints up front.
        for (i in 0 until device.interfaceCount) {
            val ui = device.getInterface(i)
            val eps = (0 until ui.endpointCount).joinToString { eIdx ->
                val ep = ui.getEndpoint(eIdx)
                "t${ep.type}/${if (ep.direction == UsbConstants.USB_DIR_IN) "IN" else "OUT"}/mps${ep.maxPacketSize}"
            }
            Log.i(TAG, "iface[$i] id=${ui.id} alt=${ui.alternateSetting} cls=${ui.interfaceClass}/sub=${ui.interfaceSubclass} eps=[$eps]")
        }
        val vs = findInterface(UVC_SUBCLASS_VS) ?: run {
            onState(false, "no VideoStreaming interface"); return false
        }
        val vc = findInterface(UVC_SUBCLASS_VC)
        vsInterface = vs
        vcInterface = vc

        // Find the bulk IN endpoint on the VS interface.
        val vsEps = (0 until vs.endpointCount).map { vs.getEndpoint(it) }
        Log.i(TAG, "VS iface#${vs.id} alt=${vs.alternateSetting} endpoints=${vsEps.joinToString { ep ->
            "type=${ep.type}/dir=${if (ep.direction == UsbConstants.USB_DIR_IN) "IN" else "OUT"}/mps=${ep.maxPacketSize}"
        }}")
        // Only the first bulk IN endpoint is used, so a streaming interface with only isochronous
        // endpoints fails the next check.
        bulkIn = vsEps.firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_IN }
        if (bulkIn == null) {
            onState(false, "no bulk IN endpoint on VS (type 2=bulk,1=iso)"); return false
        }

        // The second argument forces the claim even when a kernel driver is bound; a failing
        // setInterface is only logged and start() goes on.
        if (!conn.claimInterface(vs, true)) { onState(false, "claim VS failed"); return false }
        try {
            if (!conn.setInterface(vs)) Log.w(TAG, "setInterface(vs) returned false")
        } catch (t: Throwable) { Log.w(TAG, "setInterface(vs) threw: $t") }

        // Parse the available formats from the raw descriptors.
        val rawDesc = conn.rawDescriptors ?: ByteArray(0)
        // A null descriptor blob becomes an empty array, so parseFormats always gets a non-null
        // argument.
        val formats = UvcDescriptors.parseFormats(rawDesc)
        Log.i(TAG, "rawDesc=${rawDesc.size}B formats=[${formats.joinToString { f ->
            "${f.fourcc}#${f.index}:${f.frames.size}f${f.frames.maxByOrNull { it.width }?.let { "/${it.width}x${it.height}" } ?: ""}"
        }}]")
        val fmt = UvcDescriptors.preferredFormat(formats)
        if (fmt == null) { onState(false, "no usable video format found"); return false }
        val frame = UvcDescriptors.largestFrame(fmt)
        if (frame == null) { onState(false, "format ${fmt.fourcc} has no frames"); return false }

        chosenWidth = frame.width; chosenHeight = frame.height; chosenFourcc = fmt.fourcc
        Log.i(TAG, "selected ${fmt.fourcc} fmt#${fmt.index} frame#${frame.index} ${frame.width}x${frame.height} @ ${"%.1f".format(frame.fps)}fps")

        // The descriptor's default frame interval, in 100 ns units, is requested as it is; a
        // result of zero or less means a control transfer reported an error.
        val maxPayload = negotiate(vs.id, fmt.index, frame.index, frame.defaultInterval100ns)
        if (maxPayload <= 0) { onState(false, "probe/commit failed"); return false }

        // The reader starts before onState(true) is sent, so early frames can reach onFrame before
        // the caller sees the success callback.
        startReader(maxPayload)
        onState(true, "${fmt.fourcc} ${frame.width}x${frame.height}")
        return true
    }

    fun stop() {
        running = false
        // The reader checks running only between reads, and a read can block for up to
        // READ_TIMEOUT_MS, so the join waits longer than that before the interfaces are released.
        try { readerThread?.join(READ_TIMEOUT_MS + 800L) } catch (_: InterruptedException) {}
        vsInterface?.let { runCatching { conn.releaseInterface(it) } }
        vcInterface?.let { runCatching { conn.releaseInterface(it) } }
    }

    /**
     * Runs the UVC probe/commit handshake on the streaming interface. wIndex is the bare interface
     * number, and wValue carries the control selector in its high byte (1 for probe, 2 for
     * commit). Returns the device's max payload size or a fallback, or -1 when any transfer
     * reports an error.
     */
    private fun negotiate(vsIfaceNum: Int, fmtIdx: Int, frmIdx: Int, intv: Int): Int {
        val probeReq = UvcControl.buildProbe(fmtIdx, frmIdx, intv)

        // SET_CUR, VS_PROBE_CONTROL
        val setOk = conn.controlTransfer(
            0x21,
            0x01,
            0x01 shl 8,
            vsIfaceNum,
            probeReq, probeReq.size,
            CTRL_TIMEOUT,
        )
        if (setOk < 0) { Log.e(TAG, "SET_CUR(probe) failed"); return -1 }

        // GET_CUR, VS_PROBE_CONTROL
        val probeIn = ByteArray(34)
        // getOk holds how many of the 34 bytes the device actually returned, which may be fewer.
        val getOk = conn.controlTransfer(
            0xa1,
            0x81,
            0x01 shl 8,
            vsIfaceNum,
            probeIn, probeIn.size,
            CTRL_TIMEOUT,
        )
        if (getOk < 0) { Log.e(TAG, "GET_CUR(probe) failed"); return -1 }

        // clockHz is assigned as a side effect of the log line below, before the commit result is
        // known.
        val maxPayload = UvcControl.parseMaxPayloadTransferSize(probeIn)
        Log.i(TAG, "negotiated maxPayload=$maxPayload maxFrame=${UvcControl.parseMaxVideoFrameSize(probeIn)} clockHz=${UvcControl.parseClockFrequency(probeIn).also { clockHz = it }}")

        // SET_CUR, VS_COMMIT_CONTROL, as long as the device's probe reply
        val commitOk = conn.controlTransfer(
            0x21,
            0x01,
            0x02 shl 8,
            vsIfaceNum,
            probeIn, getOk,
            CTRL_TIMEOUT,
        )
        // For example, a reply of 3072 returns 3072, while 0 or anything above 16,777,216 returns
        // 16,384.
        if (commitOk < 0) { Log.e(TAG, "SET_CUR(commit) failed"); return -1 }
        // Fall back to the default buffer size if maxPayload is zero or out of range.
        return if (maxPayload in 1..(1 shl 24)) maxPayload else BULK_CHUNK
    }

    private fun startReader(maxPayload: Int) {
        val ep = bulkIn!!
        // Read in multiples of the max packet size.
        val mps = ep.maxPacketSize
        // Rounds BULK_CHUNK down to whole packets: an mps of 512 gives 16,384, and 1023 gives 16 ×
        // 1023 = 16,368; an mps of zero or above 16,384 uses 16,384 unrounded.
        val readSize = if (mps in 1..BULK_CHUNK) (BULK_CHUNK / mps) * mps else BULK_CHUNK
        running = true
        readerThread = thread(isDaemon = true, name = "uvc-bulk") {
            val buf = ByteArray(readSize)
            val reassembly = ByteArrayOutputStream(maxPayload.coerceAtLeast(readSize))
            var firstFrameLogged = false
            // The timestamp passed to onFrame is taken when the depacketizer hands over a frame,
            // not when its bytes were read, and onFrame runs on this reader thread.
            val depacketizer = UvcDepacketizer { frame, ptsRaw, hasPts ->
                if (!firstFrameLogged) {
                    Log.i(TAG, "first frame: ${frame.size} bytes pts=$ptsRaw hasPts=$hasPts clockHz=$clockHz")
                    firstFrameLogged = true
                }
                onFrame(frame, SystemClock.elapsedRealtimeNanos(), ptsRaw, hasPts)
            }
            var emptyReads = 0
            var totalTimeouts = 0
            var totalFullReads = 0L
            while (running) {
                val n = conn.bulkTransfer(ep, buf, buf.size, READ_TIMEOUT_MS)
                if (n < 0) {
                    totalTimeouts++
                    if (totalTimeouts == 1) Log.w(TAG, "bulk read returned -1 (chunk=${buf.size}) — retrying")
                    try { Thread.sleep(5) } catch (_: InterruptedException) {}
                    // 601 failures in a row stop the loop. That takes about 3 s if each read fails
                    // at once (5 ms sleep each), or about 10 minutes if each read waits the full
                    // timeout.
                    emptyReads++
                    if (emptyReads > MAX_IDLE_READS) { Log.w(TAG, "no data after $MAX_IDLE_READS reads — stopping"); running = false }
                    continue
                }
                reassembly.write(buf, 0, n)
                // Hand the depacketizer maxPayload-sized slices; anything
                // above maxPayload stays for the next round.
                while (reassembly.size() >= maxPayload) {
                    // toByteArray copies everything buffered; the first maxPayload bytes go to the
                    // depacketizer and the rest is written back. Example: with maxPayload 3072 and
                    // 16,384 bytes buffered, five slices are sent and 1,024 bytes remain.
                    val head = reassembly.toByteArray()
                    reassembly.reset()
                    depacketizer.onPayload(head, maxPayload)
                    if (head.size > maxPayload) {
                        reassembly.write(head, maxPayload, head.size - maxPayload)
                    }
                }
                // In that example, a full 16,384-byte read keeps the 1,024 leftover bytes for the
                // next round, while a shorter read sends them now as one short payload.
                if (n < buf.size && reassembly.size() > 0) {
                    // Short read = end of transfer; flush partial as a payload.
                    val tail = reassembly.toByteArray()
                    reassembly.reset()
                    depacketizer.onPayload(tail, tail.size)
                }
                // Counted only for the exit log line.
                if (n == buf.size) totalFullReads++
                // A successful read resets the failure counters.
                totalTimeouts = 0
                emptyReads = 0
            }
            Log.i(TAG, "reader exit: frames=${depacketizer.framesEmitted} dropped=${depacketizer.payloadsDropped} fullReads=$totalFullReads")
        }
    }

    /**
     * Matches on class and subclass only and returns the first listed match, whatever its
     * alternate setting.
     */
    private fun findInterface(subclass: Int): UsbInterface? =
        (0 until device.interfaceCount).map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UVC_CLASS_VIDEO && it.interfaceSubclass == subclass }

    companion object {
        private const val TAG = "UsbVideo"
        private const val UVC_CLASS_VIDEO = 14
        private const val UVC_SUBCLASS_VC = 1
        private const val UVC_SUBCLASS_VS = 2
        private const val BULK_CHUNK = 16 * 1024
        private const val READ_TIMEOUT_MS = 1000
        private const val CTRL_TIMEOUT = 500
        private const val MAX_IDLE_READS = 600
    }
}
