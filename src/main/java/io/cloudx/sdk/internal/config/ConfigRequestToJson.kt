/*
 * Serializes a config request into a JSON string, nesting the sdk, privacy and adapter entries.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.toJsonObject
import org.json.JSONArray
import org.json.JSONObject

internal fun ConfigRequest.toJson(): String = JSONObject().run {
    put("id", id)
    put("sdk", sdk.toJson())
    put("privacy", privacy.toJson())
    // When forceTestMode is null the key is left out entirely.
    forceTestMode?.let { put("forceTestMode", it) }
    val adArray = JSONArray()
    adapterMetadata.forEach {
        adArray.put(it.toJsonObject())
    }
    put("adapters", adArray)
    toString()
}
