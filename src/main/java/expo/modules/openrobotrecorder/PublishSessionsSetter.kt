/*
 * Sets RecorderState.publishSessions from the first argument; a missing or non-Boolean argument
 * throws.
 */
package expo.modules.openrobotrecorder

import com.garvano.stereo.RecorderState

class PublishSessionsSetter : (Array<out Any?>) -> Any?{
  override operator fun invoke(args: Array<out Any?>) {
    RecorderState.publishSessions = args[0] as Boolean
  }
}
