package com.garvano.stereo

/**
 * Rate-limits preview frames: key frames always pass, other frames pass once [intervalNs]
 * (read on every call) has gone by since the last accepted frame.
 */
class PreviewFramePacer(private val intervalNs: () -> Long) {
    private var hasAccepted = false
    private var lastAcceptedNs = 0L

    fun shouldAccept(tsNs: Long, isKey: Boolean): Boolean {
        if (!isKey && hasAccepted && tsNs - lastAcceptedNs < intervalNs()) return false
        hasAccepted = true
        lastAcceptedNs = tsNs
        return true
    }
}
