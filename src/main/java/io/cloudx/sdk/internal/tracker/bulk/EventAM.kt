/*
 * Models one tracked event and converts it to and from a single-line JSON object, so events can be
 * stored one per line and read back. Parsing failures give null rather than throwing.
 */
package io.cloudx.sdk.internal.tracker.bulk

import org.json.JSONObject

data class EventAM(
    val impression: String,
    val campaignId: String,
    val eventName: String,
    val type: String
) {
    fun toJsonLine(): String = JSONObject().apply {
        put("impression", impression)
        put("campaignId", campaignId)
        put("eventName", eventName)
        put("type", type)
    }.toString()

    companion object {
        // A malformed line or a missing key throws, and the catch below turns that into null.
        fun fromJsonLine(line: String): EventAM? {
            return try {
                val obj = JSONObject(line)
                EventAM(
                    impression = obj.getString("impression"),
                    campaignId = obj.getString("campaignId"),
                    eventName = obj.getString("eventName"),
                    type = obj.getString("type")
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
