/*
 * Writes optional adapter metadata into a telemetry JSON payload; each key is added only when its
 * value is non-null, so absent versions are left out.
 */
@file:JvmName("TelemetryMetricKt")

package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/** Adds adapter metadata fields to this [JSONObject]. */
internal fun JSONObject.putAdapterMetadata(
    adapterVersion: String?,
    networkSdkVersion: String?,
    minimumSdkVersion: String?,
    adapterApiVersion: Int?,
) {
    adapterVersion?.let { put("adapterVersion", it) }
    networkSdkVersion?.let { put("networkSdkVersion", it) }
    minimumSdkVersion?.let { put("minimumSdkVersion", it) }
    // Stored as a JSON number, unlike the three string fields above.
    adapterApiVersion?.let { put("adapterApiVersion", it) }
}
