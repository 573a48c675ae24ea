/*
 * Forwards each upload progress update as an onUploadProgress event, with the payload built by the
 * module's uploadPayload.
 */
package expo.modules.openrobotrecorder

import com.garvano.stereo.R2Uploader

class UploadProgressCollector(private val module: OpenRobotRecorderModule) {
    suspend operator fun invoke(progress: R2Uploader.Progress) {
      module.sendEvent("onUploadProgress", module.uploadPayload(progress))
    }
}
