package com.garvano.stereo

/** The QT decoder pipeline; only its health snapshot type is part of this build. */
object QtPipeline {
    /** Decoder health as [RecorderState.qtHealth] publishes it. */
    class QtSnapshot
}
