package com.garvano.stereo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.atan
import kotlin.math.sqrt

/**
 * Converts a Kalibr camchain YAML into a readable calibration JSON. This is a mapping of
 * the file's own parameters (fx,fy,cx,cy + distortion coefficients + stereo baseline) onto
 * named fields — it does not invent or alter any value.
 *
 * The YAML is a small, fixed-shape subset (camchain emitted by Kalibr), so this parses it
 * with a tiny dependency-free reader. If the text does not have the expected cam0/cam1 +
 * intrinsics shape, [toCalibrationJson] returns null.
 */
object KalibrYaml {

    /**
     * Minimal Kalibr-camchain model: nested maps, inline flow sequences `[...]`, and block
     * sequences of flow sequences (`- [...]`, used by `T_cn_cnm1`). Returns one [Camera] per
     * top-level key, whose field values are [String] scalars or lists of [Double]; block-sequence
     * items are collected under their key as a list whose elements are the inline lists above.
     * Indentation only distinguishes top-level cam-name keys from their fields, which is enough
     * for this shape.
     */
    @Suppress("UNCHECKED_CAST")
    fun parse(text: String): Map<String, Camera> {
        val root = LinkedHashMap<String, Any>()
        var currentCam: LinkedHashMap<String, Any>? = null
        var currentKey: String? = null
        for (raw in text.lines()) {
            // Text after the first '#' is dropped before indentation is measured, so comment-only
            // lines become blank and are skipped.
            val line = raw.substringBefore('#').trimEnd()
            if (line.isBlank()) continue
            val indent = line.length - line.trimStart().length
            val trimmed = line.trim()
            // Any unindented "key:" opens a new camera. A repeated name replaces the earlier
            // camera's fields.
            if (indent == 0 && trimmed.endsWith(":")) {           // top-level "cam0:"
                currentCam = LinkedHashMap()
                root[trimmed.dropLast(1)] = currentCam
                currentKey = null
                continue
            }
            // Lines before the first top-level key have no camera to attach to and are ignored.
            val cam = currentCam ?: continue
            if (trimmed.startsWith("- ")) {                        // block-seq item under currentKey
                val key = currentKey ?: continue
                val list = cam.getOrPut(key) { ArrayList<Any>() } as MutableList<Any>
                inlineList(trimmed.removePrefix("- ").trim())?.let { list.add(it) }
                continue
            }
            val idx = trimmed.indexOf(':')
            if (idx <= 0) continue
            val key = trimmed.substring(0, idx).trim()
            currentKey = key
            val value = trimmed.substring(idx + 1).trim()
            // An empty value starts a block sequence. currentKey stays set so the following "-
            // [...]" lines append to this list.
            if (value.isEmpty()) { cam[key] = ArrayList<Any>(); continue }  // start of a block seq
            cam[key] = inlineList(value) ?: value                  // [a, b, ...] → List, else scalar
            // Cleared after a scalar or inline value so stray "- " lines are not attached to it.
            currentKey = null
        }
        val result = LinkedHashMap<String, Camera>()
        for ((camName, fields) in root) result[camName] = Camera(fields as Map<String, Any?>)
        return result
    }

    private fun inlineList(text: String): List<Double>? {
        if (!text.startsWith("[") || !text.endsWith("]")) return null
        val inner = text.substring(1, text.length - 1).trim()
        if (inner.isEmpty()) return emptyList()
        // One non-numeric element rejects the whole list. The caller then stores the raw text as a
        // string, e.g. "[1, x]".
        return inner.split(',').map { it.trim().toDoubleOrNull() ?: return null }
    }

    @Suppress("UNCHECKED_CAST")
    class Camera(val fields: Map<String, Any?>) {
        /**
         * Non-Double elements are dropped, so a block-sequence field read here yields an empty
         * list.
         */
        fun list(key: String): List<Double>? = (fields[key] as? List<*>)?.mapNotNull { it as? Double }
        fun matrix(key: String): List<List<Double>>? {
            // Non-list rows are discarded. The result is null when no rows remain or the rows
            // differ in width.
            val rows = (fields[key] as? List<*>)?.map { row ->
                (row as? List<*>)?.mapNotNull { it as? Double } ?: return@map null
            }?.filterNotNull() ?: return null
            return rows.takeIf { it.isNotEmpty() && rows.all { r -> r.size == rows[0].size } }
        }
        fun text(key: String): String? = fields[key] as? String
        /**
         * Scalars are kept as strings and parsed only on request. A non-numeric value gives null.
         */
        fun number(key: String): Double? = (fields[key] as? String)?.toDoubleOrNull()
    }

    /**
     * Builds the readable JSON mirror of [yaml], tagged with [serial] when given. Returns null
     * when the YAML isn't the expected cam0/cam1 shape.
     */
    @Throws(JSONException::class)
    fun toCalibrationJson(yaml: String, serial: String?): String? {
        val root = parse(yaml)
        val left = root["cam0"] ?: return null
        val right = root["cam1"] ?: return null
        // Both eyes need exactly four intrinsics, otherwise the whole conversion returns null.
        val intr0 = left.list("intrinsics")?.takeIf { it.size == 4 } ?: return null   // fx fy cx cy
        val intr1 = right.list("intrinsics")?.takeIf { it.size == 4 } ?: return null
        // Falls back to 1920x1200 when resolution is absent or not two values. Fractions are
        // truncated by toInt.
        val res = left.list("resolution")?.takeIf { it.size == 2 }?.map { it.toInt() } ?: listOf(1920, 1200)
        val model = left.text("distortion_model") ?: "radtan"
        val equi = model.equals("equidistant", ignoreCase = true)

        return JSONObject().apply {
            put("schema", "openrobot.calibration/2")
            put("source", "stereo_calibration.bin")
            put("blob_schema", CalibrationBlob.SCHEMA_V2)
            if (serial != null) put("camera_id", serial)
            // Lens geometry is one shared value; each distortion model below has its own
            // coefficient layout, so record the model + exact order before the arrays.
            put("lens_model", left.text("camera_model") ?: "pinhole")
            put("distortion_model", if (equi) "pinhole_equidistant" else "pinhole_radtan")
            put("coeff_order", if (equi) "k1,k2,k3,k4" else "k1,k2,p1,p2")
            put("per_eye_resolution", JSONArray().put(res[0]).put(res[1]))
            put("camera", JSONObject().apply {
                put("intrinsics_fx_fy_cx_cy", intr0.asJsonArray())
                put("K", kMatrix(intr0))
                put("distortion_model", if (equi) "pinhole_equidistant" else "pinhole_radtan")
                put("distortion_coeffs", left.list("distortion_coeffs").asJsonArray())
                put("fov_deg", JSONObject().apply {
                    // Ideal-pinhole FOV from focal length vs half the per-eye resolution.
                    val hw = res[0] / 2.0; val hh = res[1] / 2.0
                    // Example: width 1920 and fx 1000 give hw 960, 2·atan(0.96) ≈ 87.66°, stored
                    // as 87.7.
                    put("h", roundDeg(2 * atan(hw / intr0[0]))); put("v", roundDeg(2 * atan(hh / intr0[1])))
                    // The diagonal uses the mean of fx and fy as a single focal length.
                    put("d", roundDeg(2 * atan(kotlin.math.hypot(hw, hh) / ((intr0[0] + intr0[1]) / 2.0))))
                })
            })
            put("camera_right", JSONObject().apply {
                put("intrinsics_fx_fy_cx_cy", intr1.asJsonArray())
                put("K", kMatrix(intr1))
                put("distortion_coeffs", right.list("distortion_coeffs").asJsonArray())
            })
            // At least three rows of width 4 are needed. matrix() already guarantees every row has
            // that width.
            val t1 = right.matrix("T_cn_cnm1")?.takeIf { it.size >= 3 && it[0].size == 4 }
            if (t1 != null) put("stereo", JSONObject().apply {
                val r = t1.take(3).map { it.take(3) }                                    // rotation, right wrt left
                val tMeters = listOf(t1[0][3], t1[1][3], t1[2][3])                        // metres in the file
                // The file stores metres. For example, 0.06 becomes 60 mm.
                val tmm = tMeters.map { it * 1000.0 }
                put("R", matrixToJson(r))
                put("T_mm", JSONArray().also { arr -> tmm.forEach { arr.put(JSONArray().put(it)) } })
                // The baseline is the Euclidean length of the translation vector.
                put("baseline_mm", sqrt(tmm.sumOf { it * it }))
                // Kept verbatim
                put("T_cn_cnm1", matrixToJson(t1))
            })
            put("imu", JSONObject().apply {
                left.matrix("T_cam_imu")?.let { put("T_cam0_imu", matrixToJson(it)) }
                right.matrix("T_cam_imu")?.let { put("T_cam1_imu", matrixToJson(it)) }
                // cam0's timeshift takes precedence. cam1's is used only when cam0 has none.
                val shift = left.number("timeshift_cam_imu") ?: right.number("timeshift_cam_imu")
                if (shift != null) put("timeshift_cam_imu_s", shift)
            })
            put("kalibr_yaml", yaml)    // raw YAML, verbatim
        }.toString(2)
    }

    /**
     * Yields [[fx,0,cx],[0,fy,cy],[0,0,1]] from fx, fy, cx, cy.
     */
    private fun kMatrix(i: List<Double>): JSONArray = JSONArray()
        .put(JSONArray().put(i[0]).put(0).put(i[2]))
        .put(JSONArray().put(0).put(i[1]).put(i[3]))
        .put(JSONArray().put(0).put(0).put(1))

    private fun List<Double>?.asJsonArray(): JSONArray = JSONArray().also { arr -> this?.forEach { arr.put(it) } }
    private fun matrixToJson(m: List<List<Double>>): JSONArray =
        JSONArray().also { outer -> m.forEach { row -> outer.put(row.asJsonArray()) } }
    /**
     * Radians to degrees, rounded to one decimal place.
     */
    private fun roundDeg(rad: Double): Double = Math.round(rad * 180.0 / Math.PI * 10.0) / 10.0
}
