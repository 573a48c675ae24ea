/*
 * Exercises calibration reading and flashing end to end against a StereoCamera that holds a blob
 * and is reached through its USB connection and device. Each test either reads with
 * CalibrationReader or flashes through a CalibrationWriter over a UsbXuTransport. The listener
 * fields record every step transition and progress count, so the tests can assert the exact order
 * of steps and the byte totals. CalibrationReader reports its outcome through shared static
 * fields, and reset clears them after each test so one test's outcome is not seen by the next.
 */
package com.garvano.stereo

import com.garvano.stereo.CalibrationWriter.Step
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.camera.StereoCamera

@RunWith(RobolectricTestRunner::class)
class CalibrationOverUsbTest {
    /**
     * Builds the two-camera YAML. The tag differs per call, so the old and new blobs hold
     * different bytes and a test can tell which one the camera ended up with.
     */
    private fun kalibr(tag: String) = """
        cam0:
          camera_model: pinhole
          intrinsics: [701.5, 702.25, 640.0, 480.0]
          T_cam_imu: [[1, 0, 0, 0.01], [0, 1, 0, 0], [0, 0, 1, 0], [0, 0, 0, 1]]
          timeshift_cam_imu: 0.0012
        cam1:
          T_cn_cnm1: [[1, 0, 0, -0.06], [0, 1, 0, 0], [0, 0, 1, 0], [0, 0, 0, 1]]
          note: $tag
    """.trimIndent().toByteArray()

    /**
     * This is the blob every camera starts with. A refused write is proven harmless by finding
     * these exact bytes still on the camera.
     */
    private val old = CalibrationBlob.buildKalibrV2(kalibr("old"), "YC000000000001")
    private val steps = mutableListOf<String>()
    private val sent = mutableListOf<Int>()
    /**
     * Each step change is stored as "STEP STATE", for example "UNLOCK RUNNING". Each progress
     * callback keeps only the running byte count.
     */
    private val listener = object : CalibrationWriter.Listener {
        override fun onStep(step: Step, state: CalibrationWriter.StepState, detail: String?) { steps += "$step $state" }
        override fun onSendProgress(sentBytes: Int, totalBytes: Int) { sent += sentBytes }
    }

    /**
     * The reader's error and blank flag are static, so without this reset the next test would
     * start from this test's outcome.
     */
    @After fun reset() {
        CalibrationReader.lastReadError = null
        CalibrationReader.lastReadBlank = false
    }

    @Test fun readerReturnsTheBlobTheCameraHolds() {
        val cam = StereoCamera(old)
        assertArrayEquals(old, CalibrationReader.read(cam.connection, cam.device))
        assertNull(CalibrationReader.lastReadError)
        assertFalse(CalibrationReader.lastReadBlank)
    }

    /**
     * Both a blank camera and a corrupt chunk read as null. They differ only in the blank flag and
     * the error text, which names the offset that failed.
     */
    @Test fun readerTellsABlankCameraFromACorruptChunk() {
        val blank = StereoCamera()
        assertNull(CalibrationReader.read(blank.connection, blank.device))
        assertTrue(CalibrationReader.lastReadBlank)
        assertNull(CalibrationReader.lastReadError)

        val cam = StereoCamera(old)
        cam.calibration.corruptReadAt = 96
        assertNull(CalibrationReader.read(cam.connection, cam.device))
        assertFalse(CalibrationReader.lastReadBlank)
        assertEquals("chunk crc16 mismatch at off=96", CalibrationReader.lastReadError)
    }

    @Test fun writerFlashesASchemaV2BlobThatReadsBack() {
        val cam = StereoCamera(old)
        val xu = UsbXuTransport(cam.connection, cam.device)
        // The writer's lambda returns a fixed value, so the run repeats exactly. The unlock
        // callback derives its token from the session id and nonce in the same way the camera
        // checks it.
        val result = CalibrationWriter(xu) { 0x1234L }
            .write(kalibr("new"), "YC000000000042", { s, n, _ -> cam.calibration.unlockToken(s, n) }, listener)
        xu.close()

        // Every step must report RUNNING and then DONE, in declaration order, with nothing in
        // between.
        assertEquals(Step.values().flatMap { listOf("$it RUNNING", "$it DONE") }, steps)
        // Progress grows by 48 bytes per chunk, and the last report is clamped to the blob size.
        // For example, a 100-byte blob in 3 chunks reports 48, 96 and 100.
        assertEquals((1..result.chunkCount).map { minOf(48 * it, result.blob.size) }, sent)
        assertEquals(result.blob.size, sent.last())
        assertArrayEquals(result.blob, cam.calibration.blob)
        val back = CalibrationReader.read(cam.connection, cam.device)
        assertArrayEquals(result.blob, back)
        assertEquals("YC000000000042", CalibrationBlob.serialOf(back))
        assertEquals(2, result.activeInfo.schemaVersion)
        // A flash raises the calibration version by exactly one over the blob it replaced.
        assertEquals(result.previousInfo.calibrationVersion + 1, result.activeInfo.calibrationVersion)
    }

    @Test fun writeIsRefusedWhileAnotherSessionHoldsTheAuthorization() {
        val cam = StereoCamera(old)
        val xu = UsbXuTransport(cam.connection, cam.device)
        // Reads the current unlock nonce, then sends command 6 as session 0x51 with a valid token.
        // This way another session already holds the authorization when the writer starts.
        val nonce = CalibXu.unpackCommand(xu.getCur(4, 16)).unlockNonce
        xu.setCur(4, CalibXu.packCommand(6, sessionId = 0x51, arg0 = nonce, arg1 = cam.calibration.unlockToken(0x51, nonce)))

        val e = assertThrows(CalibrationWriter.FlashException::class.java) {
            CalibrationWriter(xu) { 0x1234L }
                .write(kalibr("new"), "YC000000000042", { s, n, _ -> cam.calibration.unlockToken(s, n) }, listener)
        }
        assertEquals("another host has an active calibration write authorization", e.message)
        // The writer must stop at UNLOCK without aborting, and only that step may have been
        // reported.
        assertEquals(Step.UNLOCK, e.step)
        assertFalse(e.aborted)
        assertEquals(listOf("UNLOCK RUNNING", "UNLOCK FAILED"), steps)
        assertArrayEquals(old, cam.calibration.blob)
    }
}
