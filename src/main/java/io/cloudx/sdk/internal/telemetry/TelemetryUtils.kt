/*
 * Builds a telemetry header JSON object, defaulting to a random UUID and current epoch
 * milliseconds.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.util.randomUUID
import org.json.JSONObject

fun newTelemetryHeader(
    id: String = randomUUID(),
    timestamp: Long = System.currentTimeMillis(),
    clientTrustedTimestamp: Long? = null,
): JSONObject = JSONObject().apply {
    put("id", id)
    put("timestamp", timestamp)
    // The key is left out entirely when no trusted timestamp is given.
    if (clientTrustedTimestamp != null) put("clientTrustedTimestamp", clientTrustedTimestamp)
}
