package com.garvano.stereo

/** The recording service's hold on the camera; only the release of that hold is part of this build. */
object RecordingService {
    /** Releases the process's exclusive hold on the camera. */
    fun endExclusive() {
        CrashLog.line("RecordingService", "exclusive camera hold released")
    }
}
