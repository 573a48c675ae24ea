package com.garvano.stereo

/**
 * Host-side transport for one UVC extension unit: reads and writes the current
 * value of a control by selector.
 */
interface XuTransport {
    /** Writes [payload] as the current value of control [entity]. */
    fun setCur(entity: Int, payload: ByteArray)

    /** Reads the current value of control [entity], requesting [length] bytes. */
    fun getCur(entity: Int, length: Int): ByteArray
}
