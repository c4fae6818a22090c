/*
 * Round-trips a pending event through a single JSON line: toJsonLine writes both fields, and
 * fromJsonLine reads them back.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * A pending telemetry event to be sent. Serialized as one JSON line.
 */
internal data class PendingTelemetryEvent(
    val endpointUrl: String,
    val event: String,
) {
    fun toJsonLine(): String = JSONObject()
        .put("endpointUrl", endpointUrl)
        .put("event", event)
        .toString()

    companion object {
        fun fromJsonLine(json: String): PendingTelemetryEvent? {
            val obj = JSONObject(json)
            // An absent or blank field rejects the whole line with null, while malformed JSON
            // makes the JSONObject constructor above throw instead.
            val url = obj.optString("endpointUrl").takeIf { it.isNotBlank() } ?: return null
            val evt = obj.optString("event").takeIf { it.isNotBlank() } ?: return null
            return PendingTelemetryEvent(url, evt)
        }
    }
}
