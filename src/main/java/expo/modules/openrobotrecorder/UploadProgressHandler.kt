/*
 * Forwards each upload progress update to JS as an onUploadProgress event.
 */
package expo.modules.openrobotrecorder

import com.garvano.stereo.R2Uploader

internal fun OpenRobotRecorderModule.handleUploadProgress(p: R2Uploader.Progress) {
  sendEvent("onUploadProgress", uploadPayload(p))
}
