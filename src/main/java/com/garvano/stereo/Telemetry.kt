package com.garvano.stereo

import android.util.Log

/**
 * Operator telemetry. The Sentry SDK is not part of this build, so events, breadcrumbs and
 * exceptions are written to the Android log, each line carrying the tags set so far.
 */
object Telemetry {
    private const val TAG = "Telemetry"

    private val tags = LinkedHashMap<String, String>()

    fun setTag(key: String, value: String) {
        synchronized(tags) { tags[key] = value }
    }

    fun setLocation(lat: Double, lng: Double, accuracyM: Float?) {
        setTag("location", if (accuracyM != null) "$lat,$lng±${accuracyM}m" else "$lat,$lng")
    }

    fun clearLocation() {
        synchronized(tags) { tags.remove("location") }
    }

    fun info(event: String, fields: Map<String, Any?> = emptyMap()) {
        Log.i(TAG, line(event, fields))
    }

    fun warn(event: String, fields: Map<String, Any?> = emptyMap()) {
        Log.w(TAG, line(event, fields))
    }

    fun exception(where: String, t: Throwable) {
        Log.e(TAG, line("exception.$where", mapOf("error" to t.toString())), t)
    }

    fun breadcrumb(message: String, category: String = "log") {
        Log.d(TAG, line("breadcrumb.$category", mapOf("message" to message)))
    }

    private fun line(event: String, fields: Map<String, Any?>): String {
        val tagText = synchronized(tags) { tags.entries.joinToString(",") { "${it.key}=${it.value}" } }
        return "$event $fields [$tagText]"
    }
}
