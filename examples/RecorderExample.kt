/*
 * Sets up a session folder on disk, starts the app's main activity and mounts the
 * OpenRobotRecorder view through the React host, then drives the module by function name. It lists
 * recordings, uploads a byte range to a local PUT server and checks the stored bytes, and places a
 * calibration blob in RecorderState. It then calls the info, diagnostics, alert and transport
 * functions. Every call goes through one helper that logs the outcome and idles the main looper.
 * Module events print through listeners added first. Teardown unmounts the view, destroys the host
 * and deletes the folder.
 */
package examples

import android.os.Looper
import com.facebook.react.ReactApplication
import com.garvano.stereo.CalibrationBlob
import com.garvano.stereo.RecorderState
import com.garvano.stereo.bench.calibrate.MainActivity
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.worker.WorkerApi

/**
 * The JavaScript side's part in the started app: mounts the recorder view, calls each function of
 * the OpenRobotRecorder module by name on inputs made here, and prints each result and event.
 */
@RunWith(RobolectricTestRunner::class)
class RecorderExample {
    private val module = "OpenRobotRecorder"

    @Test
    fun run() {
        val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
        // The listeners are registered before the activity and view come up, so any event fired
        // during startup or by the first calls is printed.
        for (event in listOf("onRecorderState", "onUploadProgress")) {
            host.addListener(module, event) { println("event $event: $it") }
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = host.mountView(module)
        println("mounted ${view.javaClass.simpleName} in ${controller.get().javaClass.simpleName}")
        // runCatching keeps a throwing function from ending the run: its message prints as "error:
        // …". Idling the main looper afterwards runs the work the call posted there before the
        // next call starts. The Result is returned so the upload step can getOrThrow it.
        fun call(name: String, vararg args: Any?) =
            runCatching { host.callFunction(module, name, *args) }
                .also { println("$name -> ${it.getOrElse { e -> "error: ${e.message}" }}") }
                .also { shadowOf(Looper.getMainLooper()).idle() }

        // A session folder with two chunk folders of files.
        val session = Files.createTempDirectory("stereo_example").toFile()
        // sizes[0] is the video file's length and sizes[1] the IMU file's. The byte patterns wrap
        // modulo 256, so video byte 300 is 44.
        for ((chunk, sizes) in listOf("chunk_000000" to listOf(4096, 512), "chunk_000001" to listOf(2048, 256))) {
            File(session, chunk).mkdirs()
            File(session, "$chunk/video.h265").writeBytes(ByteArray(sizes[0]) { it.toByte() })
            File(session, "$chunk/imu.imu").writeBytes(ByteArray(sizes[1]) { (it * 3).toByte() })
        }
        call("listRecordings", session.path)
        // A path that does not exist shows what listRecordings answers for a missing folder.
        call("listRecordings", File(session, "missing").path)

        // A PUT target served by the worker API stand-in.
        WorkerApi.start().use { api ->
            val file = File(session, "chunk_000000/video.h265")
            // Offset 1024 with length 2048 selects bytes 1024 until 3072 of the 4096-byte file,
            // which is the range the contentEquals check compares against. The headers travel as
            // JSON text.
            val result = call("uploadRecording", "${api.baseUrl}/bucket/video.h265", """{"Content-Type": "application/octet-stream"}""",
                file.path, 1024, 2048).getOrThrow() as Map<*, *>
            val stored = api.stored("/bucket/video.h265")!!
            println("server stored ${stored.size} bytes, same as the file's 1024..3072: " +
                "${stored.contentEquals(file.readBytes().copyOfRange(1024, 3072))}, ETag ${api.etag("/bucket/video.h265")} " +
                "(answered ${result["etag"]})")
        }

        // A calibration blob, set in RecorderState as the camera reader would.
        val yaml = listOf("cam0:", "  intrinsics: [800.0, 800.0, 640.0, 400.0]", "  T_cam_imu: []",
            "  timeshift_cam_imu: 0.0", "cam1:", "  intrinsics: [801.0, 801.0, 641.0, 401.0]", "  T_cn_cnm1: []")
            .joinToString("\n", postfix = "\n")
        val blob = CalibrationBlob.buildKalibrV2(yaml.toByteArray(), "YC000000000042")
        RecorderState.cameraCalibBlob = blob
        RecorderState.cameraCalibBlobRead = true
        RecorderState.update { copy(phase = RecorderState.Phase.DEVICE_READY, deviceName = "OpenRobot Camera") }
        println("blob: ${blob.size} bytes, CRC-32 ${CalibrationBlob.crc32(blob)}")
        call("calibrationInfo")
        call("diagnostics")
        // batteryBlock is set first, so raiseOperatorAlert runs with that flag in the state.
        RecorderState.update { copy(batteryBlock = true) }
        call("raiseOperatorAlert")
        call("clearOperatorAlerts")
        call("releaseFocus")
        call("setPublishSessions", false)
        call("closeTransport")

        // The view is unmounted before the host is destroyed, and previewSurface is printed in
        // between to show what unmounting left in the state.
        host.unmountView(view)
        println("unmounted; preview surface ${RecorderState.previewSurface}")
        host.destroy()
        session.deleteRecursively()
    }
}
