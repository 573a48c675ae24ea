// Stand-in for the stereo camera's sensor board behind the CDC-ACM bridge (a device). It reads
// the host's bridge frames from the bulk OUT endpoint and answers on the bulk IN endpoint: START
// (ack with the mask), STOP, PWM_EXPOSURE (ack with exposure and strobe pulse width), GAIN, BYPASS_WR
// and BYPASS_RD on an IMU register file (ICM-42688 layout: GYRO_CONFIG0 0x4F sets the output data
// rate), FW_VERSION, ERROR for anything else; while started, IMU frames (10 records each at the
// data rate) and FRAME_META frames (30 Hz, both sensors). [corruptEvery] puts a line error on
// every Nth frame it sends.
package standin.camera

import com.garvano.stereo.YctcBridge
import java.util.concurrent.CopyOnWriteArrayList

class SensorBoard {
    class Received(val type: Int, val seq: Int, val payload: ByteArray)
    /** One IMU record: sensor time (µs), raw accel xyz and gyro xyz. */
    data class ImuRecord(val tsUs: Long, val raw: List<Int>)
    class Sent(val type: Int, val corrupt: Boolean, val end: Long, val imu: List<ImuRecord>, val meta: YctcBridge.FrameMeta?)

    /** Frames the host sent, in order. */
    val received = CopyOnWriteArrayList<Received>()
    @Volatile var corruptEvery = 0
    @Volatile var exposureNs = 0L
        private set
    @Volatile var gain = 1024
        private set

    private val parser = YctcBridge.Parser()
    private val registers = HashMap<Int, Int>()
    private val sent = ArrayList<Sent>()
    private var fifo = ByteArray(0)
    private var enqueued = 0L
    private var deliveredBytes = 0L
    private var frames = 0
    private var mask = 0
    private var generation = 0L
    private var seq = 0
    private var samples = 0
    private var frameId = 0L
    private var imuNextUs = 0L
    private var metaNextUs = 0L
    private val bootNs = System.nanoTime()

    fun register(bus: Int, dev: Int, reg: Int): Int = synchronized(this) { registers[(bus shl 16) or (dev shl 8) or reg] ?: 0x06 }

    /** Frames the host has read whole, in order. */
    @Synchronized fun delivered(): List<Sent> = sent.filter { it.end <= deliveredBytes }

    @Synchronized fun write(data: ByteArray, off: Int, len: Int): Int {
        for (m in parser.feed(data.copyOfRange(off, off + len), len)) handle(m)
        return len
    }

    fun read(buf: ByteArray, off: Int, len: Int, timeoutMs: Int): Int {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (true) {
            synchronized(this) {
                produceDue()
                if (fifo.isNotEmpty()) {
                    val n = minOf(len, fifo.size)
                    System.arraycopy(fifo, 0, buf, off, n)
                    fifo = fifo.copyOfRange(n, fifo.size)
                    deliveredBytes += n
                    return n
                }
            }
            if (System.nanoTime() >= deadline) return -1
            Thread.sleep(2)
        }
    }

    private fun handle(m: YctcBridge.Message) {
        received += Received(m.type, m.seq, m.payload)
        val p = m.payload
        when {
            m.type == 1 && p.size == 1 -> {
                mask = p[0].toInt() and 0xff
                generation++
                imuNextUs = nowUs(); metaNextUs = nowUs() + META_PERIOD_US
                send(YctcBridge.startFrame(mask, m.seq))
            }
            m.type == 2 -> { mask = 0; send(YctcBridge.stopFrame(m.seq)) }
            m.type == 11 && p.size == 4 -> {
                exposureNs = u32(p, 0)
                send(frame(11, m.seq, p + p)) // the strobe pulse spans the exposure
            }
            m.type == 12 && p.size == 4 -> {
                gain = u32(p, 0).toInt().coerceIn(1024, 16 * 1024)
                send(YctcBridge.gainFrame(gain, m.seq))
            }
            m.type == 7 && p.size >= 4 && p.size == 4 + (p[3].toInt() and 0xff) -> {
                for (k in 4 until p.size) registers[key(p, k - 4)] = p[k].toInt() and 0xff
                send(YctcBridge.bypassWriteFrame(p[0].toInt(), p[1].toInt(), p[2].toInt(), p.copyOfRange(4, p.size), m.seq))
            }
            m.type == 6 && p.size == 4 -> {
                val data = ByteArray(p[3].toInt() and 0xff) { (registers[key(p, it)] ?: 0x06).toByte() }
                send(frame(6, m.seq, p + data))
            }
            m.type == 8 -> send(frame(8, m.seq, le(FW_CODE, 4) + "release".toByteArray()))
            else -> send(frame(10, m.seq, byteArrayOf(m.type.toByte(), 1)))
        }
    }

    private fun produceDue() {
        val now = nowUs()
        val periodUs = 1_000_000L / when (register(1, 0, 0x4F) and 0x0f) { 7 -> 200; 8 -> 100; 15 -> 500; else -> 1000 }
        while (mask and 1 != 0 && imuNextUs + 9 * periodUs <= now) {
            val records = (0 until 10).map { k ->
                val s = samples++
                ImuRecord(imuNextUs + k * periodUs, listOf(s * 13 % 101 - 50, s * 7 % 61 - 30, 8192 + s % 11 - 5,
                    s * 17 % 201 - 100, s * 5 % 41 - 20, 328))
            }
            imuNextUs += 10 * periodUs
            if (fifo.size < FIFO_MAX) send(frame(4, seq++, records.fold(ByteArray(0)) { a, r ->
                a + le(r.tsUs, 8) + r.raw.fold(ByteArray(0)) { b, v -> b + le(v.toLong(), 2) }
            }), records)
        }
        while (mask and 4 != 0 && metaNextUs <= now) {
            val id = ++frameId
            val meta = YctcBridge.FrameMeta(generation, listOf(
                YctcBridge.FrameMetaSample(0, 0, id, metaNextUs), YctcBridge.FrameMetaSample(1, 1, id, metaNextUs + 15)))
            metaNextUs += META_PERIOD_US
            if (fifo.size < FIFO_MAX) send(frame(9, seq++, meta.samples.fold(le(generation, 4)) { a, s ->
                a + byteArrayOf(s.sensorIdx.toByte(), s.viPipe.toByte()) + le(s.frameId, 4) + le(s.framePtsUs, 8)
            }), meta = meta)
        }
        seq = seq and 0xff
    }

    private fun send(bytes: ByteArray, imu: List<ImuRecord> = emptyList(), meta: YctcBridge.FrameMeta? = null) {
        val corrupt = corruptEvery > 0 && ++frames % corruptEvery == 0
        if (corrupt) bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 0x5a).toByte()
        fifo += bytes
        enqueued += bytes.size
        sent += Sent(bytes[2].toInt(), corrupt, enqueued, imu, meta)
    }

    /** A bridge frame for the replies YctcBridge has no builder for; its CRC is YctcBridge's. */
    private fun frame(type: Int, seq: Int, payload: ByteArray): ByteArray {
        val body = byteArrayOf(type.toByte(), seq.toByte(), 0) + le(payload.size.toLong(), 2) + payload
        return byteArrayOf(0xAA.toByte(), 0x55) + body + le(YctcBridge.crc16(body).toLong(), 2)
    }

    private fun key(p: ByteArray, k: Int) =
        ((p[0].toInt() and 0xff) shl 16) or ((p[1].toInt() and 0xff) shl 8) or (((p[2].toInt() and 0xff) + k) and 0xff)

    private fun nowUs() = (System.nanoTime() - bootNs) / 1000 + 1_000_000

    private fun u32(b: ByteArray, o: Int) = VideoStream.u32(b, o).toLong() and 0xffffffffL

    private fun le(v: Long, n: Int) = ByteArray(n) { (v ushr (8 * it)).toByte() }

    companion object {
        const val FW_CODE = 0x00030109L
        const val META_PERIOD_US = 33_333L
        const val FIFO_MAX = 16_384
    }
}
