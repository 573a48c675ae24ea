/*
 * Checks FocusMeter's per-eye sharpness and card detection by drawing synthetic side-by-side
 * stereo frames onto an ImageReader surface, which RecorderState exposes as the preview. The frame
 * is 640 by 240 and splits into two eyes, each 320 pixels wide. show turns a luma function into an
 * opaque gray bitmap, draws it, and marks the video as just seen so that measure accepts the
 * frame. previewSurface must be set before measuring, and resetState releases the meter, clears
 * the shared state and closes the reader after each test.
 */
package com.garvano.stereo

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.SystemClock
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowView

/**
 * The preview surface is an ImageReader's surface, which Robolectric's native graphics can draw
 * into (with a hardware canvas, as a decoder renders) and copy from with PixelCopy.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FocusMeterTest {
    private val w = 640
    private val h = 240
    private val eye = w / 2
    private val reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)

    /**
     * Draws 4-pixel squares. A square is black when x/4 + y/4 is even, so (0,0) is 0 and (4,0) is
     * 255.
     */
    private fun checker(x: Int, y: Int) = if ((x / 4 + y / 4) % 2 == 0) 0 else 255

    /** The checker pattern, box-blurred over [r] pixels each way. */
    private fun blurred(x: Int, y: Int, r: Int): Int {
        var sum = 0
        for (dy in -r..r) for (dx in -r..r) sum += checker(x + dx, y + dy)
        // Takes the integer mean of a (2r+1) by (2r+1) box. With r = 2 each pixel averages 25
        // samples, which spreads every edge over 5 pixels.
        return sum / ((2 * r + 1) * (2 * r + 1))
    }

    /** Renders one frame onto the preview surface from a luma function of (eye, x, y). */
    private fun show(luma: (Int, Int, Int) -> Int) {
        val px = IntArray(w * h) { i ->
            val x = i % w; val y = i / w
            // x / eye gives the eye, 0 or 1, and x % eye gives the column inside that eye, so both
            // eyes draw with the same coordinates.
            val l = luma(x / eye, x % eye, y)
            (0xff shl 24) or (l shl 16) or (l shl 8) or l
        }
        val frame = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        val canvas = reader.surface.lockHardwareCanvas()
        canvas.drawBitmap(frame, 0f, 0f, null)
        reader.surface.unlockCanvasAndPost(canvas)
        // measure refuses video last seen too long ago (1501 ms is refused below), so each drawn
        // frame refreshes this time.
        RecorderState.videoLastSeenMs = SystemClock.elapsedRealtime()
    }

    @Suppress("UNCHECKED_CAST")
    private fun eyes(m: Map<String, Any?>) = m["eyes"] as List<Map<String, Any?>>

    @After
    fun resetState() {
        FocusMeter.release()
        RecorderState.previewSurface = null
        RecorderState.videoLastSeenMs = 0L
        ShadowView.setUseRealDrawTraversals(false)
        reader.close()
    }

    @Test
    fun measuresSharpnessPerEyeFindsTheCardAndUsesTheFixedRegion() {
        ShadowView.setUseRealDrawTraversals(true)
        RecorderState.previewSurface = reader.surface
        // Left eye sharp, right eye the same pattern blurred.
        show { e, x, y -> if (e == 0) checker(x, y) else blurred(x, y, 2) }
        val fixed = FocusMeter.measure(w, h, 2, FocusMeter.Params(target = "fixed"))
        assertEquals(fixed.toString(), true, fixed["ok"])
        // Below, every spot in the sharp eye must score more than four times the matching spot in
        // the blurred eye.
        val (sharp, soft) = eyes(fixed)
        assertEquals(true, sharp["fixed"])
        // The fixed region is rounded to two places and covers 0.05 to 0.95 of the eye in each
        // direction.
        assertEquals(listOf(0.05, 0.05, 0.9, 0.9), (sharp["card"] as List<*>).map { Math.round(it as Double * 100) / 100.0 })
        (sharp["spots"] as List<*>).zip(soft["spots"] as List<*>).forEach { (a, b) ->
            assertTrue("$a vs $b", a as Double > 4 * (b as Double))
        }

        FocusMeter.release() // the next measure copies into a new bitmap
        // Left eye: a black-framed card (x 40..280, y 30..210) holding the pattern; right eye blank.
        show { e, x, y ->
            val inCard = x in 40 until 280 && y in 30 until 210
            // The inner rectangle holds the pattern. A black band 8 pixels wide runs just inside
            // the card edge, with white between it and the pattern.
            val inner = x in 54 until 266 && y in 44 until 196
            when {
                e == 1 || !inCard -> 255
                inner -> checker(x, y)
                x < 48 || x >= 272 || y < 38 || y >= 202 -> 0
                else -> 255
            }
        }
        val card = FocusMeter.measure(w, h, 2, FocusMeter.Params(target = "card"))
        val (found, blank) = eyes(card)
        assertEquals(false, found["fixed"])
        // The card is reported as fractions of the eye: left 40/320, top 30/240, width 240/320 and
        // height 180/240. These are the outer card bounds, not the pattern's.
        assertEquals(listOf(40.0 / eye, 30.0 / h, 240.0 / eye, 180.0 / h), found["card"])
        // For the blank right eye, only found=false is reported.
        assertEquals(mapOf("found" to false), blank)
    }

    @Test
    fun refusesWithoutPreviewSizeOrRecentVideo() {
        RecorderState.previewSurface = null
        // The checks run in order: a missing surface gives no_preview, then a zero width gives
        // no_size, then video last seen 1501 ms ago gives no_video.
        assertEquals("no_preview", FocusMeter.measure(w, h, 2)["reason"])
        RecorderState.previewSurface = reader.surface
        assertEquals("no_size", FocusMeter.measure(0, h, 2)["reason"])
        RecorderState.videoLastSeenMs = SystemClock.elapsedRealtime()
        ShadowSystemClock.advanceBy(Duration.ofMillis(1501))
        assertEquals("no_video", FocusMeter.measure(w, h, 2)["reason"])
    }
}
