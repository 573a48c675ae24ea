/*
 * Holds one sample of two timestamps and six float axes, and turns it into a comma-separated row
 * whose column order matches CSV_HEADER.
 */
package com.garvano.stereo

data class ImuSample(
    val hostNanos: Long,
    val sensorTs: Long,
    val ax: Float,
    val ay: Float,
    val az: Float,
    val gx: Float,
    val gy: Float,
    val gz: Float,
) {
    fun toCsvRow(): String = buildString {
        append(hostNanos).append(',')
        append(sensorTs).append(',')
        append(ax).append(',')
        append(ay).append(',')
        append(az).append(',')
        append(gx).append(',')
        append(gy).append(',')
        // The last field has no trailing comma, so each row has eight columns, the same as the
        // header.
        append(gz)
    }

    companion object {
        const val CSV_HEADER = "host_ns,sensor_ts,ax,ay,az,gx,gy,gz"
    }
}
