package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Represents HTTP request data for a metric.
 *
 * @property duration Time taken for the HTTP request.
 * @property httpCode HTTP status code returned by the server.
 * @property requestSize Size of the HTTP request payload.
 * @property responseSize Size of the HTTP response payload.
 * @property error Optional error details if the request failed.
 */
data class TelemetryHttp(
    val duration: Long,
    val httpCode: Int? = null,
    val requestSize: Long? = null,
    val responseSize: Long? = null,
    val error: TelemetryError? = null,
) {
    /** Converts this HTTP data into a JSON object for metric reporting. */
    fun toJson() = JSONObject().apply {
        put("duration", duration)
        // Only duration is always written; each nullable field below is omitted when null, so a
        // request that failed before any response yields just duration plus error.
        httpCode?.let { put("httpCode", it) }
        requestSize?.let { put("requestSize", it) }
        responseSize?.let { put("responseSize", it) }
        // The error is nested as its own JSON object, not flattened into these fields.
        error?.let { put("error", it.toJson()) }
    }
}
