/*
 * Builds a map describing the camera calibration state. It takes the raw calibration blob held in
 * RecorderState and encodes it as single-line Base64. It adds the serial, schema and
 * factory-serial check that CalibrationBlob derives from the blob, plus the blob's length and
 * CRC32 and the read status fields.
 */
package expo.modules.openrobotrecorder

import android.util.Base64

import com.garvano.stereo.CalibrationBlob
import com.garvano.stereo.RecorderState

class CalibrationInfoBody : Function1<Array<Any?>, Any?> {
	override fun invoke(it: Array<Any?>): Any? {
		val blob: ByteArray? = RecorderState.cameraCalibBlob
		// connected is true in every phase except IDLE. With no blob, blobLength is 0 and
		// blobCrc32 is 0. The Long CRC becomes a Double, which holds any 32-bit value exactly.
		return mapOf("connected" to (RecorderState.snapshot().phase != RecorderState.Phase.IDLE), "blobBase64" to blob?.let { Base64.encodeToString(it, Base64.NO_WRAP) }, "serial" to CalibrationBlob.serialOf(blob), "schema" to CalibrationBlob.schemaOf(blob), "isFactorySerial" to CalibrationBlob.isFactorySerial(CalibrationBlob.serialOf(blob)), "blobLength" to (blob?.size ?: 0), "blobCrc32" to (blob?.let { CalibrationBlob.crc32(it) } ?: 0L).toDouble(), "usbSerial" to RecorderState.cameraUsbSerial, "blobRead" to RecorderState.cameraCalibBlobRead, "blobError" to RecorderState.cameraCalibBlobError)
	}
}
