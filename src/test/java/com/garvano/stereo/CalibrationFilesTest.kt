/*
 * Checks, under Robolectric, how calibration blobs are built, validated and read back, and how
 * their contents become calibration JSON. Blobs built from the shared KALIBR text and SERIAL test
 * header fields, payload integrity and serial rules. A hand-made fixed-layout blob stores each
 * double slot's own index, so every JSON value shows which slot it came from. The remaining tests
 * call KalibrYaml directly, covering its defaults and the inputs it turns into null.
 * TemporaryFolder gives the file test a fresh directory.
 */
package com.garvano.stereo

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A Kalibr camchain with IMU extrinsics, as KalibrYaml reads it (shared with ChunkWriterTest). */
val KALIBR = """
# kalibr camchain-imucam
cam0:
  camera_model: pinhole
  distortion_coeffs: [0.1, -0.2, 0.001, 0.002]
  distortion_model: radtan
  intrinsics: [1000.0, 1000.0, 960.0, 540.0]
  resolution: [1920, 1080]
  T_cam_imu:
  - [1.0, 0.0, 0.0, 0.01]
  - [0.0, 1.0, 0.0, 0.0]
  - [0.0, 0.0, 1.0, 0.0]
  - [0.0, 0.0, 0.0, 1.0]
  timeshift_cam_imu: 0.0025
cam1:
  distortion_coeffs: [0.3, 0.4, 0.0, 0.0]
  intrinsics: [1010.0, 1012.0, 950.0, 530.0]
  T_cn_cnm1:
  - [1.0, 0.0, 0.0, 0.03]  # metres
  - [0.0, 1.0, 0.0, 0.04]
  - [0.0, 0.0, 1.0, 0.0]
  - [0.0, 0.0, 0.0, 1.0]
  timeshift_cam_imu: 0.5
""".trimStart()

/**
 * Fourteen characters: YC followed by twelve digits. The factory-serial checks accept it and
 * reject copies that are one character shorter, lower-cased or ending in a letter.
 */
const val SERIAL = "YC202401150042"

@RunWith(RobolectricTestRunner::class)
class CalibrationFilesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Every blob here that is not hand-built comes from this helper, stamped with SERIAL.
     */
    private fun build(y: String) = CalibrationBlob.buildKalibrV2(y.toByteArray(), SERIAL)

    @Test
    fun kalibrBlobBuildsAndReadsBack() {
        val blob = build(KALIBR)
        // The size is a 64-byte header, then the YAML bytes unchanged, then 4 trailing bytes.
        // KALIBR is plain ASCII, so its length equals its byte count.
        assertEquals(64 + KALIBR.length + 4, blob.size)
        assertEquals(2, CalibrationBlob.schemaOf(blob))
        assertEquals(SERIAL, CalibrationBlob.serialOf(blob))
        assertEquals(KALIBR, String(CalibrationBlob.payloadOf(blob)!!))
    }

    @Test
    fun blobRefusalsCrcSchemaV3AndFactorySerials() {
        // Three payloads are refused: the YAML without its T_cn_cnm1 key, the YAML with a leading
        // zero byte, and the YAML followed by 0xC3 0x28, which is not valid UTF-8.
        for (bad in listOf(KALIBR.replace("T_cn_cnm1:", "T:").toByteArray(), byteArrayOf(0) + KALIBR.toByteArray(),
                KALIBR.toByteArray() + byteArrayOf(0xC3.toByte(), 0x28))) {
            assertThrows(IllegalArgumentException::class.java) { CalibrationBlob.buildKalibrV2(bad, SERIAL) }
        }
        // A serial containing a space is refused as well.
        assertThrows(IllegalArgumentException::class.java) { CalibrationBlob.buildKalibrV2(KALIBR.toByteArray(), "YC 1") }
        val blob = build(KALIBR)
        // Byte 200 lies inside the payload, which starts at 64, so bumping it makes payloadOf
        // return null instead of altered text. One extra byte at the end fails the same way.
        assertNull(CalibrationBlob.payloadOf(blob.copyOf().also { it[200]++ }))
        assertNull(CalibrationBlob.payloadOf(blob + byteArrayOf(0)))
        // The parser also returns null for the damaged blob instead of throwing.
        assertNull(CalibrationParser.toJson(blob.copyOf().also { it[200]++ }))
        // v3 keeps the serial at 320, not 12
        val v3 = ByteArray(400).also { b ->
            CalibrationBlob.MAGIC.copyInto(b); b[4] = 3
            "YC000000000001".toByteArray().copyInto(b, 320); "YCbogus".toByteArray().copyInto(b, 12)
        }
        // The 400 bytes leave room for a serial at 320. With byte 4 set to 3, serialOf reads there
        // and ignores the "YCbogus" decoy at 12.
        assertEquals("YC000000000001", CalibrationBlob.serialOf(v3))
        assertTrue(CalibrationBlob.isFactorySerial(SERIAL))
        // Each is rejected: 13 characters, a lower-case prefix, a letter as the last character,
        // and null.
        for (s in listOf("YC20240115004", "yc202401150042", "YC20240115004X", null)) assertFalse(CalibrationBlob.isFactorySerial(s))
    }

    /** A fixed-layout blob: header with [lens] at 32, then double n = n, except fx, fy, cx, cy. */
    private fun fixed(lens: String) = ByteBuffer.allocate(64 + 112 * 8).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The little-endian order set above applies to this short and to every double that
        // follows.
        put(CalibrationBlob.MAGIC).putShort(1)
        position(32); put(lens.toByteArray())
        // Slot n, at byte 64 + 8·n, holds the value n. With 112 slots the buffer is 64 + 896 = 960
        // bytes, and each number asserted below names the slot it was read from.
        for (n in 0 until 112) putDouble(64 + 8 * n, n.toDouble())
        // Slots 0, 4, 2 and 5 are overwritten with fx 1000, fy 1000, cx 960 and cy 540, so the
        // intrinsics read [1000,1000,960,540] instead of slot numbers.
        putDouble(64, 1000.0); putDouble(64 + 32, 1000.0); putDouble(64 + 16, 960.0); putDouble(64 + 40, 540.0)
    }.array()

    @Test
    fun parserReadsTheFixedLayout() {
        // An empty lens string gives the pinhole model.
        val j = JSONObject(CalibrationParser.toJson(fixed(""))!!)
        assertEquals("pinhole", j.getString("lens_model"))
        val cam = j.getJSONObject("camera")
        assertEquals("[1000,1000,960,540]", cam.getJSONArray("intrinsics_fx_fy_cx_cy").toString())
        // Row 2 of K is slots 6 to 8, which matches K filling slots 0 to 8 in row order.
        // Distortion follows at slots 9 to 13.
        assertEquals("[6,7,8]", cam.getJSONArray("K").getJSONArray(2).toString())
        assertEquals("[9,10,11,12,13]", cam.getJSONArray("distortion_coeffs").toString())
        // The angles follow from the intrinsics: 2·atan(960/1000) ≈ 87.7°, 2·atan(540/1000) ≈
        // 56.7°, and with the diagonal √(960²+540²) ≈ 1101.5, 2·atan(1.1015) ≈ 95.5°.
        assertEquals("{\"h\":87.7,\"v\":56.7,\"d\":95.5}", cam.getJSONObject("fov_deg").toString())
        val right = j.getJSONObject("camera_right")
        assertEquals("[17,18,19]", right.getJSONArray("K").getJSONArray(0).toString())
        assertEquals("[26,27,28,29,30]", right.getJSONArray("distortion_coeffs").toString())
        val stereo = j.getJSONObject("stereo")
        assertEquals("[[43],[44],[45]]", stereo.getJSONArray("T_mm").toString())
        // Baseline and RMS come straight from slots 108 and 104. The last slot, 111, becomes the
        // roll of the eye alignment.
        assertEquals(108.0, stereo.getDouble("baseline_mm"), 0.0)
        assertEquals(104.0, stereo.getDouble("rms_px"), 0.0)
        assertEquals("[100,101,102,103]", stereo.getJSONArray("Q").getJSONArray(3).toString())
        assertEquals(111.0, j.getJSONObject("metrics").getJSONObject("eye_align_deg").getDouble("roll"), 0.0)
        // a fisheye lens string switches to four equidistant coefficients
        val fish = JSONObject(CalibrationParser.toJson(fixed("Fisheye190"))!!)
        // Model, coefficient order and coefficient count are joined into one string, so a single
        // assertion checks all three.
        assertEquals("pinhole_equidistant k1,k2,k3,k4 4", fish.getString("distortion_model") + " " +
            fish.getString("coeff_order") + " " + fish.getJSONObject("camera").getJSONArray("distortion_coeffs").length())
    }

    @Test
    fun parserConvertsAKalibrBlobBesideTheBin() {
        val dir = tmp.newFolder()
        val bin = File(dir, "stereo_calibration.bin").apply { writeBytes(build(KALIBR)) }
        // The JSON is written as calibration.json in the same folder as the bin.
        CalibrationParser.writeJsonBeside(bin)
        val j = JSONObject(File(dir, "calibration.json").readText())
        // The schema name and camera_id come from the v2 blob and its serial, and the YAML is kept
        // verbatim under kalibr_yaml.
        assertEquals("openrobot.calibration/2 $SERIAL", j.getString("schema") + " " + j.getString("camera_id"))
        assertEquals(KALIBR, j.getString("kalibr_yaml"))
        // a bin that does not convert leaves the earlier json in place
        bin.writeBytes(byteArrayOf(1, 2, 3))
        CalibrationParser.writeJsonBeside(bin)
        // Comparing the re-serialized JSON shows that the earlier file's content is unchanged.
        assertEquals(j.toString(), JSONObject(File(dir, "calibration.json").readText()).toString())
    }

    @Test
    fun kalibrYamlToCalibrationJson() {
        // A null serial leaves camera_id out entirely.
        val j = JSONObject(KalibrYaml.toCalibrationJson(KALIBR, null)!!)
        assertFalse(j.has("camera_id"))
        assertEquals("pinhole_radtan k1,k2,p1,p2", j.getString("distortion_model") + " " + j.getString("coeff_order"))
        val cam = j.getJSONObject("camera")
        // K is built from the four intrinsics as [[fx,0,cx],[0,fy,cy],[0,0,1]].
        assertEquals("[[1000,0,960],[0,1000,540],[0,0,1]]", cam.getJSONArray("K").toString())
        assertEquals("{\"h\":87.7,\"v\":56.7,\"d\":95.5}", cam.getJSONObject("fov_deg").toString())
        val right = j.getJSONObject("camera_right")
        assertEquals("[1010,1012,950,530]", right.getJSONArray("intrinsics_fx_fy_cx_cy").toString())
        assertEquals("[[1010,0,950],[0,1012,530],[0,0,1]]", right.getJSONArray("K").toString())
        val stereo = j.getJSONObject("stereo")
        // The T_cn_cnm1 translations of 0.03 m and 0.04 m become 30 mm and 40 mm, and √(30²+40²) =
        // 50 mm.
        assertEquals(50.0, stereo.getDouble("baseline_mm"), 1e-9)
        assertEquals(40.0, stereo.getJSONArray("T_mm").getJSONArray(1).getDouble(0), 1e-9)
        val imu = j.getJSONObject("imu")
        assertEquals(0.01, imu.getJSONArray("T_cam0_imu").getJSONArray(0).getDouble(3), 0.0)
        // Only cam0 has T_cam_imu, so no cam1 extrinsic appears. The timeshift is cam0's 0.0025 s,
        // not cam1's 0.5 s.
        assertFalse(imu.has("T_cam1_imu"))
        assertEquals(0.0025, imu.getDouble("timeshift_cam_imu_s"), 0.0)
        // Conversion gives null when cam1 is missing, or when cam0 is renamed cam2.
        assertNull(KalibrYaml.toCalibrationJson(KALIBR.substringBefore("cam1:"), SERIAL))
        assertNull(KalibrYaml.toCalibrationJson(KALIBR.replace("cam0:", "cam2:"), SERIAL))
    }

    @Test
    fun kalibrYamlFallbacks() {
        // no resolution: 1920x1200; equidistant model; cam0 without timeshift takes cam1's
        val y = KALIBR.replace("  resolution: [1920, 1080]\n", "").replace("radtan", "equidistant")
            .replace("  timeshift_cam_imu: 0.0025\n", "")
        val j = JSONObject(KalibrYaml.toCalibrationJson(y, SERIAL)!!)
        // With no resolution line, each eye defaults to 1920x1200.
        assertEquals("[1920,1200]", j.getJSONArray("per_eye_resolution").toString())
        // The vertical angle now uses half of 1200: 2·atan(600/1000) ≈ 61.9°, where the full
        // KALIBR gave 56.7°.
        assertEquals(61.9, j.getJSONObject("camera").getJSONObject("fov_deg").getDouble("v"), 0.0)
        assertEquals("pinhole_equidistant k1,k2,k3,k4", j.getString("distortion_model") + " " + j.getString("coeff_order"))
        // cam0 has lost its own timeshift, so cam1's 0.5 s is used.
        assertEquals(0.5, j.getJSONObject("imu").getDouble("timeshift_cam_imu_s"), 0.0)
        // a cam1 with three intrinsics is not the expected shape
        assertNull(KalibrYaml.toCalibrationJson(KALIBR.replace("1010.0, ", ""), SERIAL))
    }
}
