package com.garvano.stereo

/** Per-picture metadata carried in the access unit's YCTC sensor SEI. */
object FrameUserData {
    data class Meta(
        val version: Int,
        val leftFrameId: Long,
        val rightFrameId: Long,
        val leftVpssPtsUs: Long,
        val rightVpssPtsUs: Long,
        val leftExposureUs: Long,
        val rightExposureUs: Long,
    ) {
        /** The picture's frame id is the left sensor's. */
        val frameId: Long get() = leftFrameId
    }

    /** The first YCTC sensor SEI packet's metadata, or null when there is none or it does not decode. */
    fun parse(au: ByteArray): Meta? = try {
        H265SensorSei.packets(au).firstOrNull()?.pictureMeta()
    } catch (_: H265SensorSei.DecodeException) {
        null
    }
}
