// Stand-in for the UVC driver library's frame callback: receives each whole frame.
package com.jiangdg.uvc

import java.nio.ByteBuffer

fun interface IFrameCallback {
    fun onFrame(frame: ByteBuffer?)
}
