package com.garvano.stereo

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.PixelCopy
import android.view.Surface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Sharpness measurement of the preview video.
 *
 * The preview Surface is copied with PixelCopy and, per eye, the variance
 * of a discrete Laplacian is measured at a few spots inside a detected
 * card, or inside a fixed centre region when no card is used or found.
 * Measurements are refused when no video frame has been seen recently.
 */
object FocusMeter {

    data class Params(
        val spotSize: Float = 0.16f,     // spot edge as a fraction of the card size
        val minRunDiv: Int = 160,        // dark run must span ≥ width/minRunDiv
        val minCardFrac: Float = 0.35f,  // card must cover ≥ this fraction of the eye's width and height
        val lineTolDiv: Int = 50,        // edge samples may spread by ≤ width/lineTolDiv
        val minContrast: Int = 40,       // 5th–95th percentile luma spread required to trust a profile
        val staleMs: Long = 1500L,       // no app frame this long → report no_video
        // auto: find the card, fall back to the fixed region
        // card: find the card, report not found otherwise
        // fixed: always fixed region
        val target: String = "auto",
    ) {
        companion object {
            fun from(m: Map<String, Any?>?): Params {
                if (m == null) return Params()
                val d = Params()
                // Non-numeric values fall back to the defaults, and so does any target outside the
                // three known names.
                return Params(
                    spotSize = (m["spotSize"] as? Number)?.toFloat() ?: d.spotSize,
                    minRunDiv = (m["minRunDiv"] as? Number)?.toInt() ?: d.minRunDiv,
                    minCardFrac = (m["minCardFrac"] as? Number)?.toFloat() ?: d.minCardFrac,
                    lineTolDiv = (m["lineTolDiv"] as? Number)?.toInt() ?: d.lineTolDiv,
                    minContrast = (m["minContrast"] as? Number)?.toInt() ?: d.minContrast,
                    staleMs = (m["staleMs"] as? Number)?.toLong() ?: d.staleMs,
                    target = (m["target"] as? String)?.takeIf { it in setOf("auto", "card", "fixed") } ?: d.target,
                )
            }
        }
    }

    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var bitmap: Bitmap? = null

    /**
     * The copy thread is started on first use and kept for later calls.
     */
    private fun handler(): Handler =
        handler ?: run {
            val t = HandlerThread("focus-copy").also { it.start() }
            thread = t
            Handler(t.looper).also { handler = it }
        }

    /**
     * This locks the same monitor as measure, so it waits for any measurement in progress. The
     * copy thread keeps running.
     */
    fun release() {
        synchronized(this) {
            bitmap?.recycle()
            bitmap = null
        }
    }

    // Synchronized: the copy bitmap is shared between calls.
    @Synchronized
    fun measure(width: Int, height: Int, eyes: Int, p: Params = Params()): Map<String, Any?> {
        val t0 = SystemClock.elapsedRealtime()
        val surface = RecorderState.previewSurface
            ?: return mapOf("ok" to false, "reason" to "no_preview")
        if (width <= 0 || height <= 0) return mapOf("ok" to false, "reason" to "no_size")
        if (SystemClock.elapsedRealtime() - RecorderState.videoLastSeenMs > p.staleMs)
            return mapOf("ok" to false, "reason" to "no_video")

        // The copy bitmap is reused only while the requested size matches. Otherwise it is
        // replaced.
        val bmp = bitmap?.takeIf { it.width == width && it.height == height && !it.isRecycled }
            ?: run {
                bitmap?.recycle()
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap = it }
            }

        val latch = CountDownLatch(1)
        var code = -1
        try {
            // The callback sets code before counting down, so a successful await guarantees this
            // thread sees the new value.
            PixelCopy.request(surface, bmp, { code = it; latch.countDown() }, handler())
        } catch (e: Throwable) {
            // Report the failure instead of throwing.
            return mapOf("ok" to false, "reason" to "copy_threw", "error" to (e.message ?: e.javaClass.simpleName))
        }
        // Waits up to 800 ms for the copy. The callback runs on the focus-copy thread, so this
        // wait can only succeed when measure is called from another thread.
        if (!latch.await(800, TimeUnit.MILLISECONDS))
            return mapOf("ok" to false, "reason" to "copy_timeout")
        if (code != PixelCopy.SUCCESS)
            return mapOf("ok" to false, "reason" to "copy_failed", "code" to code)

        // Any value other than 1 means two side-by-side halves. With an odd width, the last column
        // is dropped.
        val n = if (eyes == 1) 1 else 2
        val eyeW = width / n
        val out = (0 until n).map { i -> measureEye(bmp, x0 = i * eyeW, w = eyeW, h = height, p = p) }
        return mapOf(
            "ok" to true,
            "at" to System.currentTimeMillis(),
            "ms" to (SystemClock.elapsedRealtime() - t0),
            "width" to width,
            "height" to height,
            "eyes" to out,
        )
    }

    private fun measureEye(bmp: Bitmap, x0: Int, w: Int, h: Int, p: Params): Map<String, Any?> {
        val rect = if (p.target == "fixed") null else findCard(bmp, x0, w, h, p)
        if (rect == null && p.target == "card") return mapOf("found" to false)
        // No card used or found → carve the fixed centre region
        val card = rect ?: run {
            // The fixed region has a 5% margin on every side and covers 90% of the eye.
            val mx = (w * 0.05f).toInt(); val my = (h * 0.05f).toInt()
            Box(mx, my, (w * 0.9f).toInt(), (h * 0.9f).toInt())
        }

        val spots = ArrayList<Double>(SPOTS.size)
        val boxes = ArrayList<List<Double>>(SPOTS.size)
        for ((fx, fy) in SPOTS) {
            val sw = (card.w * p.spotSize).toInt().coerceAtLeast(16)
            val sh = (card.h * p.spotSize).toInt().coerceAtLeast(16)
            val cx = card.x + (card.w * fx).toInt()
            val cy = card.y + (card.h * fy).toInt()
            // Clamping keeps each spot inside the eye. It needs w ≥ sw and h ≥ sh, so an eye must
            // be at least 16 px in each direction.
            val bx = (cx - sw / 2).coerceIn(0, w - sw)
            val by = (cy - sh / 2).coerceIn(0, h - sh)
            spots.add(laplacianVariance(bmp, x0 + bx, by, sw, sh))
            // Boxes are fractions of the eye's width and height, not of the whole frame.
            boxes.add(listOf(bx.toDouble() / w, by.toDouble() / h, sw.toDouble() / w, sh.toDouble() / h))
        }
        return mapOf(
            "found" to true,
            "fixed" to (rect == null),
            "card" to listOf(card.x.toDouble() / w, card.y.toDouble() / h, card.w.toDouble() / w, card.h.toDouble() / h),
            "cardWidthPx" to card.w,
            "spots" to spots,
            "boxes" to boxes,
        )
    }

    // Samples five rows and five columns around the centre, takes the outer
    // edges found in each, and accepts their medians as the card when enough
    // samples agree and the card is large enough.
    private fun findCard(bmp: Bitmap, x0: Int, w: Int, h: Int, p: Params): Box? {
        // For example, a 1280 px eye gives 1280/160 = 8. A 480 px eye gives 3, which is raised to
        // the floor of 4.
        val minRun = max(4, w / p.minRunDiv.coerceAtLeast(1))
        val fracs = floatArrayOf(0.38f, 0.44f, 0.5f, 0.56f, 0.62f)
        val tops = ArrayList<Int>()
        val bots = ArrayList<Int>()
        val lefts = ArrayList<Int>()
        val rights = ArrayList<Int>()
        val row = IntArray(w)
        val col = IntArray(h)
        val tmp = IntArray(max(w, h))

        for (fy in fracs) {
            val y = (h * fy).toInt()
            bmp.getPixels(tmp, 0, w, x0, y, w, 1)
            for (i in 0 until w) row[i] = luma(tmp[i])
            outerRuns(row, w, minRun, p.minContrast)?.let { (l, r) -> lefts.add(l); rights.add(r) }

            // Columns reuse the same fractions, taken across the eye's width.
            val x = (w * fy).toInt()
            bmp.getPixels(tmp, 0, 1, x0 + x, 0, 1, h)
            for (i in 0 until h) col[i] = luma(tmp[i])
            outerRuns(col, h, minRun, p.minContrast)?.let { (t, b) -> tops.add(t); bots.add(b) }
        }

        // At least three of the five rows and three of the five columns must yield edges.
        if (lefts.size < 3 || tops.size < 3) return null
        val l = median(lefts); val r = median(rights)
        val t = median(tops); val b = median(bots)
        // For example, a 1000 px eye allows an interquartile spread of up to 20 px.
        val tol = w / p.lineTolDiv.coerceAtLeast(1)
        if (spread(lefts) > tol || spread(rights) > tol ||
            spread(tops) > tol || spread(bots) > tol) return null
        if (r - l < w * p.minCardFrac || b - t < h * p.minCardFrac) return null
        return Box(l, t, r - l, b - t)
    }

    // Finds the dark runs in a luma profile that have bright margins on both
    // sides and returns the span from the first to the last of them, provided
    // those two runs have similar lengths.
    private fun outerRuns(v: IntArray, n: Int, minRun: Int, minContrast: Int): Pair<Int, Int>? {
        // Midpoint threshold between the 5th and 95th luma percentiles.
        val s = v.copyOf(n); s.sort()
        // With n = 640, lo is s[32] and hi is s[608].
        val lo = s[n / 20]; val hi = s[n * 19 / 20]
        if (hi - lo < minContrast) return null
        val thr = (lo + hi) / 2
        val runs = ArrayList<IntArray>()
        var i = 0
        while (i < n) {
            if (v[i] >= thr) { i++; continue }
            val s0 = i
            while (i < n && v[i] < thr) i++
            runs.add(intArrayOf(s0, i))
        }
        fun light(a: Int, b: Int): Boolean {
            if (a < 0 || b > n || a >= b) return false
            for (j in a until b) if (v[j] < thr) return false
            return true
        }
        // Margin on each side of a run that must be bright.
        val pole = minRun / 2 + 1
        // A run that touches either end of the profile fails light(), because its margin would
        // fall outside 0..n.
        val kept = runs.filter { it[1] - it[0] >= minRun && light(it[0] - pole, it[0]) && light(it[1], it[1] + pole) }
        if (kept.size < 2) return null
        // body = span between the outermost kept runs
        val first = kept.first(); val last = kept.last()
        val span = first[1] - first[0]; val lastSpan = last[1] - last[0]
        // The two outer runs must be within a factor of two of each other in length. For example,
        // runs of 10 and 21 px are rejected.
        if (min(span, lastSpan) * 2 < maxOf(span, lastSpan)) return null
        return first[0] to last[1]
    }

    // Discrete Laplacian variance over a luma tile. Higher = sharper.
    private fun laplacianVariance(bmp: Bitmap, x: Int, y: Int, w: Int, h: Int): Double {
        val tile = IntArray(w * h)
        bmp.getPixels(tile, 0, w, x, y, w, h)
        val l = IntArray(tile.size)
        for (i in tile.indices) l[i] = luma(tile[i])
        var n = 0; var sum = 0.0; var sum2 = 0.0
        // Border pixels lack four neighbours and are skipped. A 16×16 tile yields 14×14 = 196
        // samples.
        for (yy in 1 until h - 1) {
            val row = yy * w
            for (xx in 1 until w - 1) {
                val i = row + xx
                val lap = (l[i - 1] + l[i + 1] + l[i - w] + l[i + w] - 4 * l[i]).toDouble()
                sum += lap; sum2 += lap * lap; n++
            }
        }
        if (n == 0) return 0.0
        val mean = sum / n
        // Variance is computed as E[lap²] − mean².
        return sum2 / n - mean * mean
    }

    private fun luma(c: Int): Int {
        val r = (c shr 16) and 0xff; val g = (c shr 8) and 0xff; val b = c and 0xff
        // The weights sum to 256, so white maps to 255. They approximate the BT.601 luma
        // coefficients.
        return (77 * r + 150 * g + 29 * b) shr 8
    }

    /**
     * For an even count this picks the upper of the two middle values.
     */
    private fun median(v: List<Int>) = v.sorted()[v.size / 2]
    private fun spread(v: List<Int>): Int {
        val s = v.sorted()
        // This is the interquartile range. With five samples it is s[3] − s[1].
        return abs(s[s.size * 3 / 4] - s[s.size / 4])
    }

    private data class Box(val x: Int, val y: Int, val w: Int, val h: Int)

    // Spot centres relative to the card: its centre first, then four
    // off-centre points.
    val SPOTS: Array<FloatArray> = arrayOf(
        floatArrayOf(0.50f, 0.50f),
        floatArrayOf(0.22f, 0.25f), floatArrayOf(0.78f, 0.25f),
        floatArrayOf(0.22f, 0.75f), floatArrayOf(0.78f, 0.75f),
    )
}
