/*
 * Builds the bulk request body: one object whose items array holds each event's four fields.
 */
package io.cloudx.sdk.internal.tracker.bulk

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Extension to convert List<EventAM> to JSON string
 */
fun List<EventAM>.toJson(): String {
    val itemsArray = JSONArray().apply {
        this@toJson.forEach { event ->
            put(JSONObject().apply {
                put("eventName", event.eventName)
                // Only campaignId and impression are URL-encoded, unlike toJsonLine. For example,
                // a space becomes +.
                put("campaignId", URLEncoder.encode(event.campaignId, "UTF-8"))
                put("type", event.type)
                put("impression", URLEncoder.encode(event.impression, "UTF-8"))
            })
        }
    }
    val bodyObj = JSONObject().apply {
        put("items", itemsArray)
    }
    return bodyObj.toString()
}
