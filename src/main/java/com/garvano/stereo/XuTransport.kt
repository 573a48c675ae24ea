package com.garvano.stereo

/**
 * Host-side transport for one UVC extension unit: reads and writes the current
 * value of a control by selector.
 */
interface XuTransport {
    /** Writes [payload] as the current value of control [selector]. */
    fun setCur(selector: Int, payload: ByteArray)

    /** Reads the current value of control [selector], requesting [length] bytes. */
    fun getCur(selector: Int, length: Int): ByteArray
}
