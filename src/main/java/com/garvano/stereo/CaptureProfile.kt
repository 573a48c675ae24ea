package com.garvano.stereo

// Capture-time conditions, picked before capture; each preset carries a sensor exposure:
// 10 ms for indoor and 1 ms for outdoor. Unknown ids fall back to DEFAULT.
enum class CaptureProfile(val id: String, val label: String, val exposureNs: Int) {
    INDOOR("indoor", "Indoor", 10_000_000),
    OUTDOOR("outdoor", "Outdoor", 1_000_000);

    companion object {
        /**
         * Null or unknown ids therefore map to OUTDOOR and its 1 ms exposure.
         */
        val DEFAULT = OUTDOOR
        fun fromId(id: String?) = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
