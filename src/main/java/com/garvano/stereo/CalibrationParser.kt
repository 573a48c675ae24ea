/*
 * Turns a calibration blob into an indented JSON document. toJson first checks the length and the
 * magic. Schema v2 blobs then hand their CRC-checked YAML payload and serial to
 * KalibrYaml.toCalibrationJson. All other blobs are read as 112 little-endian doubles after the
 * 64-byte header, sliced in a fixed order into matrices and metrics, and written out through mat
 * and coeffs, with field-of-view angles derived from the focal lengths and the fixed 1920×1080
 * per-eye size. writeJsonBeside wraps toJson to write the result as calibration.json beside the
 * .bin and swallows every error.
 */
package com.garvano.stereo

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONObject

/** Converts the camera's stereo factory-calibration blob to a JSON file. */
object CalibrationParser {

    // ── internal geometry constants (blob layout) ──
    private const val W = 1920        // per-eye pixel width
    private const val H = 1080        // per-eye pixel height
    private const val HEADER = 64
    /**
     * This is the sum of the slice sizes taken by k() below, in the same order; the doubles span
     * bytes 64 up to 64 + 112 × 8 = 960.
     */
    private const val NDOUBLE = 9 + 8 + 9 + 8 + 9 + 3 + 9 + 9 + 12 + 12 + 16 + 8  // 112 doubles

    private fun deg(r: Double) = r * 180.0 / PI
    private fun r(x: Double, p: Int = 1): Double {
        // Rounds to p decimals by scaling, rounding and scaling back; for example, 87.66 with p =
        // 1 becomes 876.6, then 877, then 87.7.
        val s = 10.0.pow(p); return Math.round(x * s) / s
    }

    /** Reads the NUL-terminated string at [off] that is [len] bytes wide. */
    private fun txt(b: ByteArray, off: Int, len: Int): String {
        // Stops at the first NUL inside the window, or takes all len bytes if there is none; trim
        // then removes surrounding whitespace, so a blank field becomes empty.
        val end = (off until off + len).firstOrNull { b[it] == 0.toByte() } ?: (off + len)
        return String(b, off, end - off).trim()
    }

    /**
     * Parses the stereo calibration blob in [blob] and returns a fully-annotated JSON string.
     *
     * Only the FOV values are rounded to one decimal place; all other values are written
     * at full precision. Schema v2 blobs are converted from their Kalibr YAML payload.
     *
     * Returns null if [blob] is shorter than HEADER + 4, lacks the magic, holds an
     * unreadable schema v2 payload, or is any other schema and too short for its doubles.
     */
    fun toJson(blob: ByteArray): String? {
        if (blob.size < HEADER + 4) return null

        // These are the same four bytes as CalibrationBlob.MAGIC, compared inline.
        if (blob[0] != 'Z'.code.toByte() || blob[1] != 'X'.code.toByte() ||
            blob[2] != 'C'.code.toByte() || blob[3] != 'Z'.code.toByte()) return null

        // Any schema value other than 2 falls through to the fixed-layout double reading below.
        if (CalibrationBlob.schemaOf(blob) == CalibrationBlob.SCHEMA_V2) {
            // payloadOf returns null on a size or CRC mismatch, which makes toJson return null;
            // the serial may be null and is passed on unchanged.
            val yaml = CalibrationBlob.payloadOf(blob)?.toString(Charsets.UTF_8) ?: return null
            return KalibrYaml.toCalibrationJson(
                yaml,
                CalibrationBlob.serialOf(blob),
            )
        }

        if (blob.size < HEADER + NDOUBLE * 8) return null
        val bb = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
        // Double n is read at the absolute offset 64 + 8n, so the buffer position is never
        // advanced.
        val d = DoubleArray(NDOUBLE) { bb.getDouble(HEADER + it * 8) }

        // ── slice doubles into named arrays (row-major matrices) ────────
        var i = 0
        // k takes the next n doubles and advances i, so the order of the declarations below fixes
        // the layout; moving one line shifts every later slice.
        fun k(n: Int) = d.copyOfRange(i, i + n).also { i += n }
        val kLeft        = k(9)
        val distLeft     = k(8)
        val kRight       = k(9)
        val distRight    = k(8)
        val lrot         = k(9)
        val ltra         = k(3)
        val rectLeft     = k(9)
        val rectRight    = k(9)
        val pl           = k(12)
        val pr           = k(12)
        val q            = k(16)
        val metrics      = k(8)

        // ── per-camera metadata at blob header ──────────────────────────────
        val lensStr      = txt(blob, 32, 16).ifEmpty { "pinhole" }
        // A lens string containing "fisheye" in any case selects the 4-coefficient equidistant
        // model; any other string, including the "pinhole" default, selects 5-coefficient radtan.
        val factoryIsFisheye = lensStr.contains("fisheye", ignoreCase = true)
        val distortionModel  = if (factoryIsFisheye) "pinhole_equidistant" else "pinhole_radtan"
        val coeffOrder       = if (factoryIsFisheye) "k1,k2,k3,k4" else "k1,k2,p1,p2,k3"
        // Only the first nCoeffs of the 8 stored coefficients per eye are emitted, so fisheye
        // blobs write 4 and the others write 5.
        val nCoeffs      = if (factoryIsFisheye) 4 else 5

        // ── scalars derived from matrices ───────────────────────────────────
        val fx           = kLeft[0]               // focal length x  (pixels)
        // K is row-major 3×3, so index 0 is K[0][0], 4 is K[1][1], 2 is K[0][2] and 5 is K[1][2].
        val fy           = kLeft[4]               // focal length y  (pixels)
        val cx           = kLeft[2]               // principal point x
        val cy           = kLeft[5]               // principal point y
        // For example, fx = 1000 gives 2·atan(960/1000) ≈ 1.530 rad ≈ 87.66°, which r writes as
        // 87.7.
        val fovH         = deg(2 * atan((W / 2.0) / fx))    // horizontal field of view (°)
        val fovV         = deg(2 * atan((H / 2.0) / fy))    // vertical field of view (°)
        // The diagonal uses the half-diagonal hypot(960, 540) ≈ 1101.4 over the mean of fx and fy.
        val fovD         = deg(2 * atan(hypot(W / 2.0, H / 2.0) / ((fx + fy) / 2)))  // diagonal FOV (°)

        // ── build JSON ───────────────────────────────────────────────────────
        return JSONObject().apply {
            put("schema", "openrobot.calibration/1")
            put("source", "stereo_calibration.bin")
            put("lens_model", lensStr)
            put("distortion_model", distortionModel)
            put("coeff_order", coeffOrder)
            put("per_eye_resolution", JSONArray().put(W).put(H))

            // ── camera (left / primary intrinsics) ──────────────────────────
            put("camera", JSONObject().apply {
                put("intrinsics_fx_fy_cx_cy",
                    JSONArray().put(fx).put(fy).put(cx).put(cy))
                put("K", mat(kLeft, 3, 3))
                put("distortion_model", distortionModel)
                put("distortion_coeffs", coeffs(nCoeffs, distLeft))
                put("fov_deg", JSONObject()
                    .put("h", r(fovH)).put("v", r(fovV)).put("d", r(fovD)))
            })

            // The right eye gets only its K matrix and coefficients; its FOV and distortion model
            // are not repeated.
            put("camera_right", JSONObject().apply {
                put("K", mat(kRight, 3, 3))
                put("distortion_coeffs", coeffs(nCoeffs, distRight))
            })

            // ── stereo extrinsics & rectification ───────────────────────────
            put("stereo", JSONObject().apply {
                put("R", mat(lrot, 3, 3))          // rotation left→right
                put("T_mm", mat(ltra, 3, 1))        // translation vector (mm)
                // The baseline and RMS values come from the same metrics slots that the metrics block
                // writes again below.
                put("baseline_mm", metrics[4])       // baseline (mm), full precision
                put("rms_px", metrics[0])            // overall stereo RMSE (px), full precision
                put("R1", mat(rectLeft, 3, 3))      // rectification rotation left
                put("R2", mat(rectRight, 3, 3))     // rectification rotation right
                put("P1", mat(pl, 3, 4))            // projection matrix left  (rectified)
                put("P2", mat(pr, 3, 4))            // projection matrix right (rectified)
                put("Q", mat(q, 4, 4))              // reprojection matrix (disparity→3D)
            })
            // ── residual metrics ────────────────────────────────────────────
            put("metrics", JSONObject().apply {
                put("stereo_rms_px", metrics[0])
                put("left_rms_px",  metrics[1])
                put("right_rms_px", metrics[2])
                // The count is written as the stored double, not converted to an integer.
                put("sample_count", metrics[3])
                put("baseline_mm",  metrics[4])
                put("eye_align_deg", JSONObject()
                    .put("yaw",   metrics[5])
                    .put("pitch", metrics[6])
                    .put("roll",  metrics[7]))
            })

        }.toString(2)
    }

    /** Wraps a [rows]×[cols] row-major [DoubleArray] slice into a JSONArray of JSONArray rows. */
    private fun mat(d: DoubleArray, rows: Int, cols: Int): JSONArray =
        JSONArray().also { outer ->
            for (r in 0 until rows) outer.put(JSONArray().also { row ->
                for (c in 0 until cols) row.put(d[r * cols + c])
            })
        }

    /** Wraps the first [n] elements of [d] into a JSONArray. */
    private fun coeffs(n: Int, d: DoubleArray): JSONArray =
        JSONArray().also { arr -> repeat(n) { arr.put(d[it]) } }   // non-rounded

    /**
     * Writes a best-effort [calibration.json] sidecar next to the .bin when the
     * blob can be converted. Never throws — the .bin remains present either way.
     */
    fun writeJsonBeside(binFile: File) {
        try {
            // A missing or zero-length .bin returns early without touching any existing
            // calibration.json.
            if (!binFile.exists() || binFile.length() == 0L) return
            val json = File(binFile.parentFile, "calibration.json")
            val blob = binFile.readBytes()
            // When toJson returns null nothing is written, so an earlier calibration.json stays as
            // it was.
            toJson(blob)?.let { json.writeText(it) }
        } catch (_: Throwable) {
            // sidecar is a convenience; never fail over it
        }
    }
}
