package com.garvano.stereo

/** The capture modes [CaptureModeStore] persists. */
enum class CaptureMode { STANDARD }
