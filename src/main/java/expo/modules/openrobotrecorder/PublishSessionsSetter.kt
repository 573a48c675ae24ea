package expo.modules.openrobotrecorder

import com.garvano.stereo.RecorderState

class PublishSessionsSetter : (Array<out Any?>) -> Any?{
  override operator fun invoke(os: Array<out Any?>) {
    // Throws on an empty array or a null or non-Boolean first argument.
    val value = os[0] as Boolean
    RecorderState.publishSessions = value
  }
}
