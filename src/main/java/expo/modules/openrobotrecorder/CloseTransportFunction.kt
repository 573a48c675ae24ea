package expo.modules.openrobotrecorder

import com.garvano.stereo.RecordingService

class CloseTransportFunction(val module: OpenRobotRecorderModule) : (Array<out Any?>) -> Any?{
  override operator fun invoke(it: Array<out Any?>): Any? {
    // Release the USB transport so the device is no longer held by this process.
    runCatching {
      module.xu?.close()
    }
    // Cleared even if close throws, so no stale handle is left behind.
    module.xu = null
    RecordingService.endExclusive()
    return true
  }
}
