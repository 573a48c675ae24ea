package examples

import android.os.Environment
import android.os.SystemClock
import com.garvano.stereo.CalibrationBlob
import com.garvano.stereo.CalibrationReader
import com.garvano.stereo.ChunkWriter
import com.garvano.stereo.H265SensorSei
import com.garvano.stereo.ImuReader
import com.garvano.stereo.Recordings
import com.garvano.stereo.UsbVideo
import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import standin.camera.StereoCamera

/**
 * The engine called as a library, with the camera stand-in attached as the USB host would hand it
 * over: reads the calibration blob, records a couple of seconds of video and IMU into a session
 * folder, and prints the chunk files and the writer's counters.
 */
@RunWith(RobolectricTestRunner::class)
class EngineExample {
    @Test
    fun run() {
        val yaml = listOf("cam0:", "  intrinsics: [800.0, 800.0, 640.0, 400.0]", "  T_cam_imu: []",
            "  timeshift_cam_imu: 0.0", "cam1:", "  intrinsics: [801.0, 801.0, 641.0, 401.0]", "  T_cn_cnm1: []")
            .joinToString("\n", postfix = "\n")
        val cam = StereoCamera(CalibrationBlob.buildKalibrV2(yaml.toByteArray(), "YC000000000042"))
        val conn = cam.connection
        val device = cam.device

        val calib = CalibrationReader.read(conn, device)
        println("calibration: serial ${CalibrationBlob.serialOf(calib)}, schema ${CalibrationBlob.schemaOf(calib)}, " +
            "${calib?.size} bytes")

        val app = RuntimeEnvironment.getApplication()
        // Robolectric knows no state for the app's external folder unless told; a phone has it mounted.
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null)!!, Environment.MEDIA_MOUNTED)
        val session = Recordings.newSession(app, Date()).dir
        val writer = ChunkWriter(session, calib, System.currentTimeMillis(), SystemClock.elapsedRealtimeNanos()) { dir, st ->
            println("chunk ${dir.name} closed: ${st.frames} frames, ${st.imuSamples} IMU samples")
        }
        writer.start()
        val video = UsbVideo(conn, device, { ok, msg -> println("video: $ok $msg") }) { au, hostNanos, pts, hasPts ->
            writer.writeFrame(au, hostNanos, pts, hasPts, H265SensorSei.packets(au))
        }
        val imu = ImuReader(conn, device, 5_000_000, writer::writeImuRaw, writer::writeImuSample, writer::writeFrameMeta)
        println("imu started: ${imu.start()}, video started: ${video.start()}")
        Thread.sleep(2_000)
        video.stop()
        imu.stop()
        writer.close()
        println("sensor bridge firmware ${imu.fw}, ${imu.framesTotal} frames, ${imu.crcErrors} CRC errors")

        println("session ${session.name}:")
        session.walkTopDown().filter { it.isFile }.sortedBy { it.path }
            .forEach { println("  ${it.relativeTo(session)}: ${it.length()} bytes") }
        println("writer: ${writer.framesWritten} frames, ${writer.imuSamples} IMU samples, " +
            "${writer.embeddedSensorPackets} embedded sensor packets")
        session.deleteRecursively()
    }
}
