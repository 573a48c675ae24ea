package com.garvano.stereo

import android.content.Context
import android.util.Log
import com.garvano.stereo.engine.BuildConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Diagnostic tracing mirrored to logcat and one file:
//   line()           informational checkpoints
//   writeException() full stack traces for caught errors and uncaught crashes
// Location: app-external files dir (…/files/logs/crash.log), falling back to the
// internal files dir.
object CrashLog {
    private const val TAG = "Stereo"
    /**
     * Volatile so a file set by install() on one thread is seen by writers on other threads.
     */
    @Volatile private var logFile: File? = null
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    // Install the file log and the uncaught-exception hook, chaining the previous handler.
    fun install(ctx: Context) {
        // Any exception building the external path falls back to the internal files dir.
        logFile = runCatching {
            // No external files dir (shared storage unavailable) throws here and falls back too.
            val dir = File(ctx.getExternalFilesDir(null)!!, "logs").apply { mkdirs() }
            File(dir, "crash.log")
        }.getOrElse { File(ctx.filesDir, "crash.log") }
        // The file is appended across launches; this marker separates runs.
        write("===== launch OpenRobot Camera v${BuildConfig.VERSION_NAME} =====")
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // Write failures are swallowed so the previous handler still receives the crash.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { write("[UNCAUGHT thread=${t.name}] " + Log.getStackTraceString(e)) }
            prev?.uncaughtException(t, e)
        }
    }

    fun line(tag: String, msg: String) {
        val l = "[$tag] $msg"
        Log.i(TAG, l); write(l)
        // Mirror to the telemetry buffer as a breadcrumb.
        Telemetry.breadcrumb(l)
    }

    fun writeException(where: String, e: Throwable) {
        Log.e(TAG, "[$where] $e", e)
        write("[$where] " + Log.getStackTraceString(e))
        Telemetry.exception(where, e)
    }

    // ctx-taking overloads: install() runs first if the log isn't set up yet.
    fun line(ctx: Context, tag: String, msg: String) { if (logFile == null) install(ctx); line(tag, msg) }
    fun writeException(ctx: Context, where: String, e: Throwable) { if (logFile == null) install(ctx); writeException(where, e) }
    // Synchronized: the shared formatter is not thread-safe.
    @Synchronized private fun write(msg: String) {
        // Logging never throws: an unset file is a no-op and I/O errors are dropped.
        runCatching { logFile?.appendText("${stamp.format(Date())} $msg\n") }
    }
}
