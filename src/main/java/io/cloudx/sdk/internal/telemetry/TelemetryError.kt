package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Represents an error that occurred during an operation.
 * Can be converted into a metric payload using [toJson].
 */
data class TelemetryError(
    val errorCode: Int,
    val errorMessage: String,
    val errorCause: String? = null,
) {
    /** Converts this error into a JSON object for metric reporting. */
    fun toJson() = JSONObject().apply {
        put("errorCode", errorCode)
        put("errorMessage", errorMessage)
        // A null cause leaves the errorCause key out entirely rather than writing a JSON null, so
        // consumers must treat it as optional.
        errorCause?.let { put("errorCause", it) }
    }
}
