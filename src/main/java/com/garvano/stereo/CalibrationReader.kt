package com.garvano.stereo

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.util.Log
import java.util.zip.CRC32

/**
 * Reads the calibration BLOB back over the UVC extension unit (GET_CUR on
 * INFO, then the SET_CUR-cursor + GET_CUR slice loop).
 *
 * Claims the VideoControl interface, parses INFO (len, crc32), loops
 * CHUNK-byte slices via the COMMAND set-cursor + TRANSFER GET_CUR pair,
 * verifies per-chunk CRC16 and the whole-blob CRC32, and lightly validates
 * the ZXCZ header. Any failure returns null with [lastReadError] set (null
 * alone can also mean "no calibration on the device" — distinguish the two
 * via [lastReadBlank]). No storage writes beyond the returned buffer.
 */
object CalibrationReader {
    private const val TAG = "CalibReader"

    private const val XU_UNIT = 0x0A
    private const val SEL_INFO = 0x02
    private const val SEL_COMMAND = 0x04
    private const val SEL_TRANSFER = 0x03
    private const val SET_CUR = 0x01
    private const val GET_CUR = 0x81
    private const val CHUNK = 48
    private const val READ_CHUNK = 5
    private const val BM_GET = 0xA1 // class | IN | interface
    private const val BM_SET = 0x21 // class | OUT | interface
    private const val TIMEOUT = 800

    /** Human-readable reason for the most recent failed [read] (null if none). */
    @Volatile var lastReadError: String? = null

    /** True when the most recent [read] found no calibration blob on the device
     *  (len=0) — the only "not a failure" null. False for real errors or success. */
    @Volatile var lastReadBlank: Boolean = false

    private fun fail(reason: String): ByteArray? {
        Log.w(TAG, reason)
        lastReadError = reason
        return null
    }

    /** VideoControl interface number: class CC.14 / subclass SC.01. Returns 0 if not found. */
    fun vcInterfaceNumber(device: UsbDevice): Int {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == 0x0E && iface.interfaceSubclass == 0x01)
                return iface.id
        }
        // A result of 0 is also a real interface number, so "not found" cannot be told apart from
        // it.
        return 0
    }

    private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
    private fun u32(b: ByteArray, o: Int): Long =
        ((b[o].toLong() and 0xFF) or (b[o + 1].toLong() and 0xFF shl 8) or
         (b[o + 2].toLong() and 0xFF shl 16) or (b[o + 3].toLong() and 0xFF shl 24))
    private fun crc32(data: ByteArray, len: Int): Long {
        val s = CRC32(); s.update(data, 0, len); return s.value
    }

    /** Read and verify the calibration blob. wIndex packs interfaceNumber in the LOW byte. */
    fun read(conn: UsbDeviceConnection, device: UsbDevice): ByteArray? {
        // Both status fields are reset so they describe only this call.
        lastReadError = null
        lastReadBlank = false
        val vcIface = vcInterfaceNumber(device)
        // wIndex carries the extension unit id in the high byte and the interface number in the
        // low byte, so interface 0 gives 0x0A00.
        val wIndexXu = (XU_UNIT shl 8) or (vcIface and 0xFF)
        val ui: UsbInterface? = (0 until device.interfaceCount)
            .map { device.getInterface(it) }.firstOrNull { it.id == vcIface }
        // A failed claim does not stop the read. `claimed` records whether the finally block must
        // release the interface.
        val claimed = ui != null && conn.claimInterface(ui, true)
        try {
            val info = ByteArray(16)
            var r = conn.controlTransfer(BM_GET, GET_CUR, SEL_INFO shl 8, wIndexXu, info, 16, TIMEOUT)
            if (r < 16) return fail("INFO GET_CUR failed r=$r (vc=$vcIface)")
            val crc = u32(info, 4)
            // INFO layout, all little-endian: schema u16 at 0, version u16 at 2, crc32 at 4,
            // length u32 at 8. A length with the top bit set turns negative after toInt().
            val len = u32(info, 8).toInt()
            val schema = u16(info, 0)
            val version = u16(info, 2)
            Log.i(TAG, "INFO schema=$schema ver=$version len=$len crc32=0x${crc.toString(16)}")
            // Only a zero or negative length counts as blank. This is the one null return that
            // leaves lastReadError unset.
            if (len <= 0) {
                Log.w(TAG, "no calibration on device (len=$len)")
                lastReadBlank = true // not an error — device simply has no calibration yet
                return null
            }
            // Caps the allocation at 1 MiB before ByteArray(len) is created.
            if (len > 1 shl 20) return fail("reported blob length $len is impossible")
            val blob = ByteArray(len)
            var off = 0
            while (off < len) {
                // Slices are at most CHUNK bytes. For example, len=100 reads 48, 48, then 4.
                val take = minOf(CHUNK, len - off)
                // 1. point the read cursor: SET_CUR on COMMAND
                val cmd = ByteArray(16)
                cmd[0] = READ_CHUNK.toByte()
                cmd[2] = 1; cmd[3] = 0
                // The offset is written little-endian into bytes 8..11. `take` is at most 48, so
                // it fits in byte 12.
                cmd[8] = (off and 0xFF).toByte(); cmd[9] = (off ushr 8 and 0xFF).toByte()
                cmd[10] = (off ushr 16 and 0xFF).toByte(); cmd[11] = (off ushr 24 and 0xFF).toByte()
                cmd[12] = take.toByte()                          // nbytes
                r = conn.controlTransfer(BM_SET, SET_CUR, SEL_COMMAND shl 8, wIndexXu, cmd, 16, TIMEOUT)
                if (r < 0) return fail("COMMAND SET_CUR failed at off=$off")
                // 2. read back the slice: GET_CUR on TRANSFER -> 60 bytes
                val xfer = ByteArray(12 + CHUNK)
                r = conn.controlTransfer(BM_GET, GET_CUR, SEL_TRANSFER shl 8, wIndexXu, xfer, 12 + CHUNK, TIMEOUT)
                // A full 60-byte reply is required even for a short final slice. Only the first
                // gotLen payload bytes are used.
                if (r < 12 + CHUNK) return fail("TRANSFER GET_CUR failed r=$r at off=$off")
                val gotOff = u32(xfer, 4).toInt()
                val gotLen = u16(xfer, 8)
                val gotCrc = u16(xfer, 10)
                // Echoed offset and length must match the request, so a stale cursor is rejected.
                // The gotLen > CHUNK check keeps copyOfRange inside xfer.
                if (gotOff != off || gotLen != take || gotLen > CHUNK)
                    return fail("TRANSFER mismatch off=$gotOff/$off len=$gotLen/$take")
                val data = xfer.copyOfRange(12, 12 + gotLen)
                if (YctcBridge.crc16(data) != gotCrc) return fail("chunk crc16 mismatch at off=$off")
                System.arraycopy(data, 0, blob, off, gotLen)
                off += gotLen
            }
            // 3. whole-blob integrity
            if (crc32(blob, len) != crc) return fail("blob CRC32 mismatch")
            // 4. light ZXCZ header validation
            if (len < 4 || blob[0] != 'Z'.code.toByte() || blob[1] != 'X'.code.toByte() ||
                blob[2] != 'C'.code.toByte() || blob[3] != 'Z'.code.toByte())
                return fail("bad magic (not ZXCZ)")
            val model = String(blob, 16, 16, Charsets.US_ASCII).substringBefore('\u0000')
            Log.i(TAG, "calibration OK: $len bytes, model='$model', crc32 verified")
            return blob
        } catch (t: Throwable) {
            // Any exception, including out-of-bounds indexing, becomes a null return with
            // lastReadError set.
            return fail("calibration read threw: $t")
        } finally {
            // Errors from release are swallowed so they cannot replace the value already being
            // returned.
            if (claimed && ui != null) try { conn.releaseInterface(ui) } catch (_: Throwable) {}
        }
    }
}
