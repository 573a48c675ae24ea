package com.garvano.stereo

/** Resolves a frame id to its trigger time. */
class FrameTriggerIndex(triggers: Map<Long, Long>) {
    private val byFrameId = HashMap(triggers)

    /** The trigger time of [frameId], or null when it has none. */
    fun get(frameId: Long): Long? = byFrameId[frameId]
}
