/*
 * Builds a map describing the camera calibration blob, its serial and schema checks, and its read
 * status; arguments are ignored.
 */
package expo.modules.openrobotrecorder

import android.util.Base64
import com.garvano.stereo.CalibrationBlob
import com.garvano.stereo.RecorderState

class CalibrationInfoFunction : (Array<out Any?>) -> Any?{
  override operator fun invoke(it: Array<out Any?>): Any? {
    // Read once so every blob-derived entry describes the same array.
    val blob = RecorderState.cameraCalibBlob
    // A null blob gives null Base64, length 0 and CRC 0, and the CRC is widened to a Double.
    return mapOf(
      "connected" to (RecorderState.snapshot().phase != RecorderState.Phase.IDLE),
      "blobBase64" to blob?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
      "serial" to CalibrationBlob.serialOf(blob),
      "schema" to CalibrationBlob.schemaOf(blob),
      "isFactorySerial" to CalibrationBlob.isFactorySerial(CalibrationBlob.serialOf(blob)),
      "blobLength" to (blob?.size ?: 0),
      "blobCrc32" to (blob?.let { CalibrationBlob.crc32(it) } ?: 0L).toDouble(),
      "usbSerial" to RecorderState.cameraUsbSerial,
      "blobRead" to RecorderState.cameraCalibBlobRead,
      "blobError" to RecorderState.cameraCalibBlobError
    )
  }
}
