/*
 * Exercises OpenRobotRecorderModule through the app's React host. start() subscribes to
 * onRecorderState and onUploadProgress before MainActivity is set up, so events holds everything
 * from startup on, and call() invokes module functions by name. RecorderState is shared across
 * tests, so stop() destroys the host and resets the snapshot, calibration blob, preview surface,
 * publish flag and text-to-speech shadow. Tests that change other RecorderState fields restore
 * those themselves. Sizes, framesWritten and the CRC come back as Double.
 */
package expo.modules.openrobotrecorder

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.garvano.stereo.CalibrationBlob
import com.garvano.stereo.FocusMeter
import com.garvano.stereo.KALIBR
import com.garvano.stereo.OperatorAlert
import com.garvano.stereo.RecorderState
import com.garvano.stereo.SERIAL
import com.garvano.stereo.UsbXuTransport
import com.garvano.stereo.bench.calibrate.MainActivity
import expo.modules.kotlin.Promise
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import standin.camera.StereoCamera
import standin.worker.WorkerApi

/** The module as the started app's React host calls it, the way its JavaScript would. */
@RunWith(RobolectricTestRunner::class)
class OpenRobotRecorderModuleTest {
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var host: ReactHost
    /**
     * Event name and payload pairs in arrival order; tests read the latest entry of a given name.
     */
    private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()

    @Before
    fun start() {
        // JavaScript subscribes as the runtime starts, before the first state arrives.
        host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
        for (event in listOf("onRecorderState", "onUploadProgress")) {
            host.addListener(MODULE, event) { events += event to it }
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stop() {
        host.destroy()
        RecorderState.set(RecorderState.Snapshot())
        RecorderState.cameraCalibBlob = null
        RecorderState.previewSurface = null
        RecorderState.publishSessions = true
        ShadowTextToSpeech.reset()
    }

    /**
     * Runs pending main-looper tasks so that events and alerts raised by a call are delivered
     * before the test checks them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun call(function: String, vararg args: Any?) = host.callFunction(MODULE, function, *args)

    @Test
    fun listRecordingsGivesEachChunkFileInNameOrder() {
        // Chunk folders are created out of order, next to a dot file, an empty file and a
        // non-chunk folder.
        val session = tmp.newFolder("stereo_1")
        File(session, "chunk_000001").mkdirs()
        File(session, "chunk_000001/video.h265").writeBytes(ByteArray(7))
        File(session, "chunk_000000").mkdirs()
        File(session, "chunk_000000/imu.imu").writeBytes(ByteArray(3))
        File(session, "chunk_000000/frames.idx").writeBytes(ByteArray(5))
        File(session, "chunk_000000/.r2_uploaded").writeBytes(ByteArray(1))
        File(session, "chunk_000000/empty.csv").createNewFile()
        File(session, "notes").mkdirs()
        File(session, "notes/a.txt").writeBytes(ByteArray(9))

        val listed = call("listRecordings", session.path) as List<*>
        // Only the non-empty, non-hidden files under chunk_ folders are listed, ordered by
        // relative path, with sizes as Double.
        assertEquals(
            listOf("chunk_000000/frames.idx" to 5.0, "chunk_000000/imu.imu" to 3.0, "chunk_000001/video.h265" to 7.0),
            listed.map { (it as Map<*, *>).let { m -> m["rel"] to m["size"] } })
        assertEquals(File(session, "chunk_000001/video.h265").absolutePath, (listed[2] as Map<*, *>)["path"])
        // the promise-taking form hands the same list to its promise
        var resolved: Any? = null
        // The promise form resolves with the same list; reject is a no-op because it is not
        // expected to be called.
        ListRecordingsPromiseFunction(arrayOf(session.path), object : Promise {
            override fun resolve(value: Any?) { resolved = value }
            override fun reject(code: String, message: String?, cause: Throwable?) = Unit
        })
        assertEquals(listed, resolved)

        // A missing folder fails with this message.
        val missing = runCatching { call("listRecordings", File(tmp.root, "gone").path) }.exceptionOrNull()
        assertEquals("Recording folder not found", missing?.message)
    }

    @Test
    fun uploadRecordingPutsTheAskedByteRangeWithItsHeaders() {
        // 100,000 bytes holding i * 7 cut to a byte, so any offset range has distinct content.
        val file = tmp.newFile("video.h265").apply { writeBytes(ByteArray(100_000) { (it * 7).toByte() }) }
        WorkerApi.start().use { api ->
            val result = call("uploadRecording", api.baseUrl + "/bucket/video.h265?X-Amz-Signature=s",
                """{"Content-Type": "application/octet-stream", "x-amz-meta-session": "s1"}""",
                file.path, 10, 70_000) as Map<*, *>
            assertEquals(200, result["status"])
            assertTrue(file.readBytes().copyOfRange(10, 70_010).contentEquals(api.stored("/bucket/video.h265")))
            assertEquals(api.etag("/bucket/video.h265"), result["etag"])
            // Headers are sent as given in the JSON and looked up here by lowercase name.
            val sent = api.requests.single().headers
            assertEquals("s1", sent["x-amz-meta-session"])
            assertEquals("application/octet-stream", sent["content-type"])
        }
    }

    @Test
    fun uploadRecordingReportsRefusalsAndShortFiles() {
        val file = tmp.newFile("imu.imu").apply { writeBytes(ByteArray(100)) }
        WorkerApi.start("code-1").use { api ->
            // A refusal comes back as its status and body, not as an error.
            val refused = call("uploadRecording", api.baseUrl + "/v1/uploads/small",
                """{"Authorization": "Bearer code-1"}""", file.path, 0, 100) as Map<*, *>
            assertEquals(400, refused["status"])
            assertEquals("""{"error":"missing key"}""", refused["body"])

            // Skip 90 with length 20 needs bytes up to 110 of a 100-byte file, and skip 200 starts
            // past the end. Both fail before anything is stored.
            for ((skip, length) in listOf(90 to 20, 200 to 1)) {
                val short = runCatching { call("uploadRecording", api.baseUrl + "/b/x", "{}", file.path, skip, length) }
                assertEquals("Recording file is shorter than expected", short.exceptionOrNull()?.message)
            }
            assertNull(api.stored("/b/x"))
        }
    }

    @Test
    fun calibrationInfoDescribesTheCameraBlob() {
        val empty = call("calibrationInfo") as Map<*, *>
        // With no blob and no camera, the module answers a null blob, length 0, CRC 0.0 and
        // connected false.
        assertEquals(listOf(null, 0, 0.0, false), listOf(empty["blobBase64"], empty["blobLength"], empty["blobCrc32"], empty["connected"]))

        // A version 2 blob built from KALIBR and SERIAL. The DEVICE_READY phase is what makes
        // connected true.
        val blob = CalibrationBlob.buildKalibrV2(KALIBR.toByteArray(), SERIAL)
        RecorderState.cameraCalibBlob = blob
        RecorderState.update { copy(phase = RecorderState.Phase.DEVICE_READY) }
        val info = call("calibrationInfo") as Map<*, *>
        assertEquals(SERIAL, info["serial"])
        assertEquals(2, info["schema"])
        assertEquals(true, info["isFactorySerial"])
        assertEquals(blob.size, info["blobLength"])
        assertEquals(CalibrationBlob.crc32(blob).toDouble(), info["blobCrc32"])
        assertEquals(true, info["connected"])
    }

    @Test
    fun closeTransportReleasesTheCameraAndAnswersTrue() {
        // With no transport open, closeTransport still answers true.
        assertEquals(true, call("closeTransport"))

        val camera = StereoCamera()
        // Building a UsbXuTransport over the test camera claims its interfaces; closing must
        // release them and clear module.xu.
        val module = OpenRobotRecorderModule().apply { xu = UsbXuTransport(camera.connection, camera.device) }
        assertTrue(camera.claimed.isNotEmpty())
        assertEquals(true, CloseTransportFunction(module)(emptyArray()))
        assertNull(module.xu)
        assertTrue(camera.claimed.isEmpty())
    }

    @Test
    fun diagnosticsReportsPreviewSettingsAndCamera() {
        RecorderState.previewFpsCap = 12
        RecorderState.exposureRangeOverrideUs = intArrayOf(100, 900)
        RecorderState.previewDiag = mapOf("decoder" to "c2.hevc", "fps" to null)
        RecorderState.update { copy(phase = RecorderState.Phase.RECORDING, exposureNs = 2_000_000) }
        // stop() does not reset these RecorderState fields, so the finally block puts back their
        // defaults.
        try {
            val diag = call("diagnostics") as Map<*, *>
            assertEquals(mapOf("decoder" to "c2.hevc", "fps" to null), diag["preview"])
            val settings = diag["settings"] as Map<*, *>
            assertEquals(12, settings["preview_fps_cap"])
            assertEquals(listOf(100, 900), settings["exposure_range_us"])
            val camera = diag["camera"] as Map<*, *>
            assertEquals("recording", camera["phase"])
            assertEquals(2_000_000, camera["exposure_ns"])
        } finally {
            RecorderState.previewFpsCap = RecorderState.DEFAULT_PREVIEW_FPS
            RecorderState.exposureRangeOverrideUs = null
            RecorderState.previewDiag = emptyMap()
        }
    }

    @Test
    fun operatorAlertsArePickedStorageFirstAndSpokenOncePerNonce() {
        // Reports a successful init to the most recently created engine so it can speak.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)

        // Sets the storage and battery blocks, asks the module to raise an alert and returns the
        // alert the snapshot then holds.
        fun raised(storage: Boolean, battery: Boolean): OperatorAlert? {
            RecorderState.update { copy(storageBlock = storage, batteryBlock = battery) }
            call("raiseOperatorAlert")
            idle()
            return RecorderState.snapshot().alert
        }
        // Storage wins over battery, and with neither block set the alert asks to connect the
        // camera.
        assertEquals(OperatorAlert.STORAGE_LOW, raised(storage = true, battery = true))
        assertEquals(OperatorAlert.BATTERY_LOW, raised(storage = false, battery = true))
        assertEquals(OperatorAlert.CONNECT_CAMERA, raised(storage = false, battery = false))
        val spoken = OperatorAlert.entries.map { it.spoken }
        // Each of the three alerts was spoken once, in the order OperatorAlert.entries declares
        // them.
        assertEquals(spoken, shadowOf(tts).spokenTextList)

        // A later snapshot that carries the same alert and nonce stays silent.
        RecorderState.update { copy(freeMb = 10) }
        idle()
        // The count stays 3.
        assertEquals(3, shadowOf(tts).spokenTextList.size)

        call("clearOperatorAlerts")
        idle()
        assertNull(RecorderState.snapshot().alert)
        // Clearing empties the snapshot's alert, and the latest recorder event carries alert null.
        assertEquals(null, events.last { it.first == "onRecorderState" }.second!!["alert"])
    }

    @Test
    fun releaseFocusFreesTheCopyBitmap() {
        // FocusMeter's bitmap field is private, so the test sets it through reflection.
        val field = FocusMeter::class.java.getDeclaredField("bitmap").apply { isAccessible = true }
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        field.set(FocusMeter, bitmap)
        call("releaseFocus")
        // releaseFocus recycles the bitmap and clears the field.
        assertTrue(bitmap.isRecycled)
        assertNull(field.get(FocusMeter))
    }

    @Test
    fun setPublishSessionsStoresTheFlag() {
        call("setPublishSessions", false)
        assertEquals(false, RecorderState.publishSessions)
    }

    @Test
    fun recorderViewPublishesItsSurfaceAndReleasesOnlyItsOwn() {
        // Two views mounted from the same host; each publishes its own surface as it is created.
        val first = host.mountView(MODULE) as OpenRobotRecorderView
        val second = host.mountView(MODULE) as OpenRobotRecorderView
        // The window system would hand each SurfaceView a surface of its own.
        fun created(view: OpenRobotRecorderView) {
            val fake = shadowOf(view.getChildAt(0) as SurfaceView).fakeSurfaceHolder
            // Delegates to the shadow's fake holder but returns a new Surface on each call, so the
            // two views get different surfaces.
            val holder = object : SurfaceHolder by fake {
                override fun getSurface() = Surface(SurfaceTexture(0))
            }
            fake.callbacks.forEach { it.surfaceCreated(holder) }
        }

        created(first)
        val firstSurface = RecorderState.previewSurface
        created(second)
        val secondSurface = RecorderState.previewSurface
        assertTrue(firstSurface != null && secondSurface != null && firstSurface !== secondSurface)

        // Unmounting the first view leaves the second one's surface in place; only unmounting the
        // owner clears it.
        host.unmountView(first)
        assertSame(secondSurface, RecorderState.previewSurface)
        host.unmountView(second)
        assertNull(RecorderState.previewSurface)
    }

    @Test
    fun recorderStateEventsKeepTheScreenOnWhileRecording() {
        // Reads the keep-screen-on bit of the activity's window flags.
        val flags = { controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        // RECORDING sets the flag, and the event carries the phase in lowercase and framesWritten
        // as 30.0.
        RecorderState.update { copy(phase = RecorderState.Phase.RECORDING, framesWritten = 30) }
        idle()
        assertTrue(flags() != 0)
        val last = events.last { it.first == "onRecorderState" }.second!!
        assertEquals("recording", last["phase"])
        assertEquals(30.0, last["framesWritten"])

        // STOPPING clears the flag.
        RecorderState.update { copy(phase = RecorderState.Phase.STOPPING) }
        idle()
        assertEquals(0, flags())
    }

    @Test
    fun uploadProgressReachesJavaScript() {
        // The progress event sent at startup reaches the listener because it subscribed before the
        // activity was set up; it shows nothing queued and no drain running.
        val progress = events.last { it.first == "onUploadProgress" }.second!!
        assertEquals(0, progress["queued"])
        assertEquals(false, progress["draining"])
    }

    companion object {
        const val MODULE = "OpenRobotRecorder"
    }
}
