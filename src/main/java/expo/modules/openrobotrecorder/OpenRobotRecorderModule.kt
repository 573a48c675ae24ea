/*
 * Exposes the recorder to the app's JavaScript as an Expo module with two declared events, a set
 * of async functions and a preview view. OnCreate starts two main-thread collections, one on
 * RecorderState.state and one on R2Uploader.progress, and hands each value to a collector built
 * around this module. OnDestroy cancels both collections. closeTransport receives this module so
 * that it can reach the state held here. statePayload and uploadPayload flatten snapshots into
 * plain maps, with counters carried as Double.
 */
package expo.modules.openrobotrecorder

import android.view.WindowManager
import com.garvano.stereo.R2Uploader
import com.garvano.stereo.RecorderState
import com.garvano.stereo.UsbXuTransport
import com.garvano.stereo.Voice
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The recorder's Expo module: the functions, events and preview view that the app's JavaScript
 * uses.
 */
class OpenRobotRecorderModule : Module() {
  /** The camera's calibration transport while one is open; closeTransport closes it. */
  var xu: UsbXuTransport? = null

  /** Nonce of the last alert spoken, so each alert is spoken once. */
  var lastSpokenNonce = 0L

  /**
   * Non-null only between OnCreate and OnDestroy. It owns both flow collections, so cancelling it
   * stops them together.
   */
  private var scope: CoroutineScope? = null

  override fun definition() = ModuleDefinition {
    Name("OpenRobotRecorder")

    Events("onRecorderState", "onUploadProgress")

    OnCreate {
      Voice.init(appContext.reactContext)
      val onState = RecorderStateCollector(this@OpenRobotRecorderModule)
      val onUpload = UploadProgressCollector(this@OpenRobotRecorderModule)
      // SupervisorJob keeps a failure in one collection from cancelling the other, and
      // Dispatchers.Main runs both collectors on the main thread.
      scope = CoroutineScope(SupervisorJob() + Dispatchers.Main).apply {
        launch { RecorderState.state.collect { onState(it) } }
        launch { R2Uploader.progress.collect { onUpload(it) } }
      }
    }

    OnDestroy {
      scope?.cancel()
      // Cleared after cancel, so a repeated OnDestroy finds null and the safe call skips it.
      scope = null
      Voice.shutdown()
    }

    AsyncFunction("listRecordings", listOf(ArgTypeString), ListRecordingsFunction)
    // The arguments are, in order, the URL, the headers as one JSON object string, the file path,
    // the byte offset and the byte length. The last two are declared Double, and the body
    // truncates them to Long.
    AsyncFunction(
      "uploadRecording",
      listOf(ArgTypeString, ArgTypeString, ArgTypeString, ArgTypeDouble, ArgTypeDouble),
      UploadRecordingFunction)
    AsyncFunction("calibrationInfo", emptyList(), CalibrationInfoFunction())
    AsyncFunction("closeTransport", emptyList(), CloseTransportFunction(this@OpenRobotRecorderModule))
    AsyncFunction("diagnostics", emptyList(), DiagnosticsFunction())
    AsyncFunction("raiseOperatorAlert", emptyList(), RaiseOperatorAlertFunction())
    AsyncFunction("clearOperatorAlerts", emptyList(), ClearOperatorAlertsFunction())
    AsyncFunction("releaseFocus", emptyList(), ReleaseFocusFunction())
    AsyncFunction("setPublishSessions", listOf(BooleanTypeProvider), PublishSessionsSetter())

    View(OpenRobotRecorderViewTypeProvider) {
      OnViewDestroys(SurfaceReleaseOnDestroy())
    }
  }

  /** Keeps the current activity's screen on while [on]. */
  fun updateKeepScreenOn(on: Boolean) {
    // With no current activity there is no window, so the call returns without touching any flag.
    val window = appContext.currentActivity?.window ?: return
    if (on) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  fun statePayload(s: RecorderState.Snapshot): Map<String, Any?> = mapOf(
    "phase" to s.phase.name.lowercase(),
    "readyToRecord" to s.readyToRecord,
    "deviceName" to s.deviceName,
    "videoFormat" to s.videoFormat,
    "framesWritten" to s.framesWritten.toDouble(),
    "imuSamples" to s.imuSamples.toDouble(),
    "bytesWritten" to s.bytesWritten.toDouble(),
    "sessionDirPath" to s.sessionDirPath,
    "recStartRealtimeMs" to s.recStartRealtimeMs.toDouble(),
    "exposureNs" to s.exposureNs,
    "profileId" to s.profileId,
    "gainSysGain" to s.gainSysGain,
    "puControls" to s.puControls.map {
      mapOf("selector" to it.selector, "name" to it.name, "len" to it.len,
            "min" to it.min, "max" to it.max, "cur" to it.cur)
    },
    "freeMb" to s.freeMb.toDouble(),
    "storageTarget" to s.storageTarget,
    "storageFallback" to s.storageFallback,
    "batteryPct" to s.batteryPct,
    "charging" to s.charging,
    "storageBlock" to s.storageBlock,
    "batteryBlock" to s.batteryBlock,
    "alert" to s.alert?.name,
    "alertNonce" to s.alertNonce.toDouble(),
    "lastError" to s.lastError,
  )

  /**
   * Only sentBytes is converted to Double. The other fields pass through unchanged.
   */
  fun uploadPayload(p: R2Uploader.Progress): Map<String, Any?> = mapOf(
    "session" to p.session,
    "cameraId" to p.cameraId,
    "part" to p.part,
    "parts" to p.parts,
    "sentBytes" to p.sentBytes.toDouble(),
    "queued" to p.queued,
    "draining" to p.draining,
  )
}
