package com.garvano.stereo

import java.io.ByteArrayOutputStream

/**
 * Joins UVC payloads into frames. Each payload starts with its header (bHeaderLength,
 * bmHeaderInfo, then the PTS u32 when bit 2 is set); a frame ends on EOF or when FID toggles.
 * [onFrame] gets the frame, its PTS (-1 when none) and whether it had one.
 */
class UvcDepacketizer(private val onFrame: (ByteArray, Long, Boolean) -> Unit) {
    private val frame = ByteArrayOutputStream()
    private var lastFid = -1
    private var pts = -1L
    private var hasPts = false

    var framesEmitted = 0L
        private set
    var payloadsDropped = 0L
        private set

    fun onPayload(buf: ByteArray, n: Int) {
        if (n < 2) { payloadsDropped++; return }
        val headerLen = buf[0].toInt() and 0xff
        if (headerLen < 2 || headerLen > n) { payloadsDropped++; return }
        val info = buf[1].toInt() and 0xff
        if ((info and ERR) != 0) {
            payloadsDropped++
            reset()
            return
        }
        val fid = info and FID
        if (lastFid >= 0 && fid != lastFid) emit()
        lastFid = fid
        if ((info and PTS) != 0 && headerLen >= 6 && !hasPts) {
            pts = (buf[2].toLong() and 0xff) or ((buf[3].toLong() and 0xff) shl 8) or
                ((buf[4].toLong() and 0xff) shl 16) or ((buf[5].toLong() and 0xff) shl 24)
            hasPts = true
        }
        frame.write(buf, headerLen, n - headerLen)
        if ((info and EOF) != 0) emit()
    }

    private fun emit() {
        if (frame.size() > 0) {
            val data = frame.toByteArray()
            val p = pts
            val h = hasPts
            reset()
            framesEmitted++
            onFrame(data, p, h)
        } else {
            reset()
        }
    }

    private fun reset() {
        frame.reset()
        pts = -1L
        hasPts = false
    }

    private companion object {
        const val FID = 0x01
        const val EOF = 0x02
        const val PTS = 0x04
        const val ERR = 0x40
    }
}
