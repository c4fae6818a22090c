package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.util.toJsonObject

import org.json.JSONObject

/**
 * Converts adapter metadata to a JSON object.
 *
 * All top-level keys use camelCase. Network-provided extras are flattened into the
 * root object as-is (no prefix or camelCase conversion).
 */
internal fun AdapterMetadata.toJsonObject(): JSONObject {
    // Extras are written first and the fixed keys are put afterwards, so an extra sharing a name
    // with one of those keys, such as "network", is overwritten by the metadata value.
    return extras.toJsonObject()
        .apply {
            put("network", network.toBidRequestString())
            put("adapterVersion", adapterVersion)
            put("networkSdkVersion", networkSdkVersion)
            put("minimumSdkVersion", minimumSdkVersion)
            put("minimumSdkVersionCode", minimumSdkVersionCode)
            put("adapterApiVersion", adapterApiVersion)
        }
}
