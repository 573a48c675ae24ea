// Stand-in for the stereo camera's UVC VideoStreaming function (a USB device): the formats and
// frames it offers, the VS probe and commit controls, and the bulk IN stream of UVC payloads that
// starts on commit. Frames are small synthetic H.265 access units (start codes, NAL headers, a
// body that differs per frame), or JPEG-framed bytes for the MJPEG format, one per frame
// interval.
package standin.camera

import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList

class VideoStream {
    class Size(val index: Int, val width: Int, val height: Int, val intervals: List<Int>)
    class Format(val index: Int, val fourcc: String, val frameBased: Boolean, val sizes: List<Size>)
    class Sent(val data: ByteArray, val pts: Long)

    val formats = listOf(
        Format(1, "MJPG", false, listOf(Size(1, 1280, 480, listOf(333_333)), Size(2, 3840, 1080, listOf(666_666)))),
        Format(2, "H265", true, listOf(
            Size(1, 1280, 480, listOf(333_333, 666_666)),
            Size(2, 2560, 960, listOf(333_333)),
            Size(3, 640, 240, listOf(166_666, 333_333)),
        )),
    )

    /** Frames put on the wire since the last commit, in order. */
    val sent = CopyOnWriteArrayList<Sent>()

    /** The last committed format index, frame index and interval (100 ns), or null before any. */
    @Volatile var committed: IntArray? = null
        private set
    private var streaming = false

    private var probe = probeFor(1, 1, 0)!!
    private val packets = ArrayDeque<ByteArray>()
    private var startNs = 0L
    private var frameNo = 0

    @Synchronized fun getProbe(): ByteArray = probe.copyOf()

    /** SET_CUR on PROBE (commit = false) or COMMIT; false stalls. */
    @Synchronized fun setProbe(data: ByteArray, commit: Boolean): Boolean {
        if (data.size < 26) return false
        val p = probeFor(data[2].toInt() and 0xff, data[3].toInt() and 0xff, u32(data, 4)) ?: return false
        probe = p
        if (commit) {
            committed = intArrayOf(p[2].toInt(), p[3].toInt(), u32(p, 4))
            sent.clear(); packets.clear(); frameNo = 0; startNs = System.nanoTime(); streaming = true
        }
        return true
    }

    @Synchronized fun stop() { streaming = false; packets.clear() }

    /** A bulk IN read: whole packets until a short one ends the transfer or the buffer is full. */
    fun read(buf: ByteArray, off: Int, len: Int, timeoutMs: Int): Int {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (true) {
            synchronized(this) {
                produceDue()
                if (packets.isNotEmpty()) {
                    var n = 0
                    while (packets.isNotEmpty()) {
                        val p = packets.first()
                        if (n + p.size > len) return if (n == 0) -1 else n
                        System.arraycopy(p, 0, buf, off + n, p.size)
                        n += p.size
                        packets.removeFirst()
                        if (p.size < MPS) break
                    }
                    return n
                }
            }
            if (System.nanoTime() >= deadline) return -1
            Thread.sleep(2)
        }
    }

    private fun probeFor(format: Int, frame: Int, interval: Int): ByteArray? {
        val f = formats.firstOrNull { it.index == format } ?: return null
        val s = f.sizes.firstOrNull { it.index == frame } ?: return null
        val chosen = if (interval in s.intervals) interval else s.intervals[0]
        return ByteArray(34).also {
            it[0] = 1; it[2] = format.toByte(); it[3] = frame.toByte()
            put32(it, 4, chosen)
            put32(it, 18, s.width * s.height * (if (f.frameBased) 1 else 2))
            put32(it, 22, MAX_PAYLOAD)
            put32(it, 26, CLOCK_HZ)
            it[30] = 3; it[31] = 1; it[32] = 1; it[33] = 1
        }
    }

    private fun produceDue() {
        val c = committed?.takeIf { streaming } ?: return
        val interval = c[2] * 100L
        while (startNs + frameNo * interval <= System.nanoTime()) {
            val n = frameNo++
            if (packets.size > 64) continue // the host is not reading: the frame is dropped
            val data = if (formats.first { it.index == c[0] }.frameBased) accessUnit(n) else jpeg(n)
            val pts = 500L + n * interval / 1000
            sent += Sent(data, pts)
            packetize(data, pts, n)
        }
    }

    private fun packetize(data: ByteArray, pts: Long, n: Int) {
        var at = 0
        while (at < data.size) {
            val take = minOf(MAX_PAYLOAD - HEADER, data.size - at)
            val eof = at + take == data.size
            val p = ByteArray(HEADER + take)
            p[0] = HEADER.toByte()
            p[1] = (0x80 or 0x08 or 0x04 or (n and 1) or (if (eof) 0x02 else 0)).toByte()
            put32(p, 2, pts.toInt()); put32(p, 6, pts.toInt())
            p[10] = (n and 0xff).toByte(); p[11] = ((n ushr 8) and 0x07).toByte()
            System.arraycopy(data, at, p, HEADER, take)
            packets.addLast(p)
            if (eof && p.size == MPS) packets.addLast(ByteArray(0))
            at += take
        }
    }

    private fun accessUnit(n: Int): ByteArray {
        val rnd = Random(n.toLong())
        fun nal(type: Int, body: Int) =
            byteArrayOf(0, 0, 0, 1, (type shl 1).toByte(), 1) + ByteArray(body) { (1 + rnd.nextInt(255)).toByte() }
        return if (n % 8 == 0) nal(32, 20) + nal(33, 40) + nal(34, 8) + nal(19, 900 + rnd.nextInt(600))
        else nal(1, 200 + rnd.nextInt(500))
    }

    private fun jpeg(n: Int): ByteArray {
        val rnd = Random(n.toLong())
        return byteArrayOf(-1, -40) + ByteArray(700) { (1 + rnd.nextInt(254)).toByte() } + byteArrayOf(-1, -39)
    }

    companion object {
        const val MPS = 512
        const val MAX_PAYLOAD = 512
        const val HEADER = 12
        const val CLOCK_HZ = 1_000_000

        internal fun u32(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8) or
            ((b[o + 2].toInt() and 0xff) shl 16) or ((b[o + 3].toInt() and 0xff) shl 24)

        internal fun put32(b: ByteArray, o: Int, v: Int) {
            for (k in 0 until 4) b[o + k] = (v ushr (8 * k)).toByte()
        }
    }
}
