// Stand-in for the stereo camera's calibration store behind extension unit 10 (a device):
// selectors 2 INFO, 3 TRANSFER, 4 COMMAND and 5 STATUS. It keeps the active blob, serves it in
// CRC-16-checked chunks of at most 48 bytes from a read cursor, and replaces it through the guarded
// write: UNLOCK_WRITE with a nonce-bound token, BEGIN_WRITE, sequential transfers, COMMIT (length
// and CRC-32 checked), ACTIVATE, or ABORT. The unlock token is a CRC-32 keyed with the camera's
// secret ([unlockToken] stands in for the factory's signing service).
package standin.camera

import com.garvano.stereo.YctcBridge
import java.io.ByteArrayOutputStream
import java.util.Random
import java.util.zip.CRC32

class CalibrationStore(initial: ByteArray?) {
    /** The active blob, or null when the camera holds none. */
    @Volatile var blob: ByteArray? = initial
        private set
    private var schema = initial?.let { if (it.size >= 6 && it[0] == 'Z'.code.toByte()) u16(it, 4) else 1 } ?: 0
    private var version = if (initial != null) 1 else 0

    /** Offset of a TRANSFER read hit by a line error (one data bit flipped after the CRC); -1 none. */
    @Volatile var corruptReadAt = -1L

    private var state = IDLE
    private var status = 0
    private var detail = 0
    private val random = Random(0x5EED)
    private var nonce = newNonce()
    private var authorized = 0L
    private var unlockedAtNs = 0L
    private var writer = 0L
    private var total = 0L
    private var totalCrc = 0L
    private var writeSchema = 0
    private val staged = ByteArrayOutputStream()
    private var cursor: LongArray? = null // session, offset, length

    fun unlockToken(sessionId: Long, nonce: Long): Long =
        CRC32().run { update(SECRET); update(le32(sessionId)); update(le32(nonce)); value }

    @Synchronized fun get(selector: Int): ByteArray? = when (selector) {
        2 -> ByteArray(16).also { b ->
            val a = blob
            if (a != null) {
                put16(b, 0, schema); put16(b, 2, version)
                put32(b, 4, CRC32().run { update(a); value }); put32(b, 8, a.size.toLong())
            }
        }
        3 -> cursor?.let { (session, offset, length) ->
            val data = blob!!.copyOfRange(offset.toInt(), (offset + length).toInt())
            ByteArray(60).also { b ->
                put32(b, 0, session); put32(b, 4, offset); put16(b, 8, data.size)
                put16(b, 10, YctcBridge.crc16(data))
                if (offset == corruptReadAt) data[data.size / 2] = (data[data.size / 2].toInt() xor 0x10).toByte()
                System.arraycopy(data, 0, b, 12, data.size)
            }
        }
        4 -> ByteArray(16).also { b ->
            val open = windowOpen()
            b[0] = ((if (open) 1 else 0) or (if (authorized != 0L) 2 else 0)).toByte()
            b[1] = state.toByte(); put16(b, 2, 1); put32(b, 4, nonce)
            put32(b, 8, if (open) WINDOW_MS - (System.nanoTime() - unlockedAtNs) / 1_000_000 else 0)
            put32(b, 12, authorized)
        }
        5 -> ByteArray(8).also { b ->
            b[0] = state.toByte(); b[1] = status.toByte(); put16(b, 2, detail)
            put32(b, 4, if (state == RECEIVING || state == READY) staged.size().toLong() else 0)
        }
        else -> null
    }

    @Synchronized fun set(selector: Int, d: ByteArray): Boolean = when {
        selector == 3 && d.size == 60 -> transfer(d)
        selector == 4 && d.size == 16 -> command(d)
        else -> false
    }

    private fun command(d: ByteArray): Boolean {
        val session = u32(d, 4)
        val arg0 = u32(d, 8)
        val arg1 = u32(d, 12)
        when (d[0].toInt()) {
            READ_CHUNK -> {
                val a = blob ?: return reject(BAD_STATE, 0)
                if (arg1 !in 1..48 || arg0 + arg1 > a.size) return reject(BAD_ARGUMENT, 0)
                cursor = longArrayOf(session, arg0, arg1)
            }
            UNLOCK_WRITE -> {
                val expected = nonce
                nonce = newNonce()
                if (session == 0L) return reject(BAD_ARGUMENT, 0)
                if (windowOpen() && authorized != session) return reject(NOT_AUTHORIZED, 0)
                if (arg0 != expected || arg1 != unlockToken(session, expected)) return reject(BAD_TOKEN, 0)
                authorized = session; unlockedAtNs = System.nanoTime()
            }
            BEGIN_WRITE -> {
                if (state == RECEIVING || state == READY) return reject(BAD_STATE, 1)
                if (!windowOpen() || session != authorized) return reject(NOT_AUTHORIZED, 1)
                if (u16(d, 2) !in 1..3 || arg0 !in 1..MAX_BLOB) return fault(BAD_ARGUMENT, 1)
                writer = session; total = arg0; totalCrc = arg1; writeSchema = u16(d, 2)
                staged.reset(); state = RECEIVING
            }
            COMMIT -> {
                if (state != RECEIVING || session != writer) return reject(BAD_STATE, 2)
                val b = staged.toByteArray()
                if (b.size.toLong() != total) return fault(BAD_LENGTH, 2)
                if (CRC32().run { update(b); value } != totalCrc) return fault(BAD_CRC, 2)
                if (b.size < 4 || String(b, 0, 4, Charsets.US_ASCII) != "ZXCZ") return fault(BAD_ARGUMENT, 2)
                state = READY
            }
            ACTIVATE -> {
                if (state != READY || session != writer) return reject(BAD_STATE, 3)
                blob = staged.toByteArray(); schema = writeSchema; version++
                endSession()
            }
            ABORT -> {
                if (session != writer && session != authorized) return reject(NOT_AUTHORIZED, 4)
                endSession()
            }
            else -> return reject(BAD_COMMAND, 0)
        }
        status = 0; detail = 0
        return true
    }

    private fun transfer(d: ByteArray): Boolean {
        if (state != RECEIVING || u32(d, 0) != writer) return reject(BAD_STATE, 5)
        val offset = u32(d, 4)
        val length = u16(d, 8)
        if (offset != staged.size().toLong() || length !in 1..48 || offset + length > total) return fault(BAD_ARGUMENT, 5)
        val data = d.copyOfRange(12, 12 + length)
        if (YctcBridge.crc16(data) != u16(d, 10)) return fault(BAD_CRC, 5)
        staged.write(data)
        status = 0; detail = 0
        return true
    }

    private fun endSession() {
        state = IDLE; staged.reset(); writer = 0; authorized = 0; unlockedAtNs = 0
    }

    private fun windowOpen() = authorized != 0L && System.nanoTime() - unlockedAtNs < WINDOW_MS * 1_000_000

    /** Refused without touching an open write. */
    private fun reject(code: Int, stage: Int): Boolean { status = code; detail = stage; return false }

    /** Refused, and the open write is spoilt. */
    private fun fault(code: Int, stage: Int): Boolean { state = ERROR; return reject(code, stage) }

    private fun newNonce(): Long = (random.nextInt().toLong() and 0xffffffffL).coerceAtLeast(1)

    companion object {
        const val IDLE = 0
        const val RECEIVING = 1
        const val READY = 2
        const val ERROR = 3
        const val BEGIN_WRITE = 1
        const val COMMIT = 2
        const val ACTIVATE = 3
        const val ABORT = 4
        const val READ_CHUNK = 5
        const val UNLOCK_WRITE = 6
        const val BAD_COMMAND = 1
        const val NOT_AUTHORIZED = 2
        const val BAD_TOKEN = 3
        const val BAD_STATE = 4
        const val BAD_ARGUMENT = 5
        const val BAD_LENGTH = 6
        const val BAD_CRC = 7
        const val WINDOW_MS = 30_000L
        const val MAX_BLOB = 8192L
        private val SECRET = "stereo-camera-calibration-key".toByteArray()

        private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)
        private fun u32(b: ByteArray, o: Int) = VideoStream.u32(b, o).toLong() and 0xffffffffL
        private fun put16(b: ByteArray, o: Int, v: Int) { b[o] = v.toByte(); b[o + 1] = (v ushr 8).toByte() }
        private fun put32(b: ByteArray, o: Int, v: Long) = VideoStream.put32(b, o, v.toInt())
        private fun le32(v: Long) = ByteArray(4).also { put32(it, 0, v) }
    }
}
