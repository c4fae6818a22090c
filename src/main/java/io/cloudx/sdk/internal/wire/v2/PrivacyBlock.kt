/*
 * Builds a JSON object of device identifiers and privacy-consent signals, writing only the fields
 * that carry a value.
 */
package io.cloudx.sdk.internal.wire.v2

import org.json.JSONArray
import org.json.JSONObject

internal data class PrivacyBlock(
    val deviceIFA: String? = null,
    val deviceIFV: String? = null,
    val androidId: String? = null,
    val installId: String? = null,
    val deviceDNT: Boolean? = null,
    val deviceLMT: Boolean? = null,
    val gdprApplies: Boolean? = null,
    val tcString: String? = null,
    val usPrivacy: String? = null,
    val gpp: String? = null,
    val gppSid: List<Int>? = null,
) {
    /**
     * Null or blank strings and a null or empty gppSid are left out, while a Boolean is written
     * even when false; for example, gdprApplies=false with tcString="" gives
     * {"gdprApplies":false}.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        deviceIFA?.takeIf { it.isNotBlank() }?.let { put("deviceIFA", it) }
        deviceIFV?.takeIf { it.isNotBlank() }?.let { put("deviceIFV", it) }
        androidId?.takeIf { it.isNotBlank() }?.let { put("androidId", it) }
        installId?.takeIf { it.isNotBlank() }?.let { put("installId", it) }
        deviceDNT?.let { put("deviceDNT", it) }
        deviceLMT?.let { put("deviceLMT", it) }
        gdprApplies?.let { put("gdprApplies", it) }
        tcString?.takeIf { it.isNotBlank() }?.let { put("tcString", it) }
        usPrivacy?.takeIf { it.isNotBlank() }?.let { put("usPrivacy", it) }
        gpp?.takeIf { it.isNotBlank() }?.let { put("gpp", it) }
        // The section IDs are copied into the array in list order, and duplicates are kept.
        gppSid?.takeIf { it.isNotEmpty() }?.let {
            val arr = JSONArray()
            it.forEach { v -> arr.put(v) }
            put("gppSid", arr)
        }
    }

    /**
     * Every call builds a new object from toJson, so the string reflects the current field values.
     */
    fun toJsonString(): String = toJson().toString()
}
