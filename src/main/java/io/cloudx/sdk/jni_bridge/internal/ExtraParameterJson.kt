/*
 * Decodes a JSON object and, when it has a "value" key, returns that member converted to plain
 * maps, lists and scalars; malformed JSON or a missing key gives Invalid.
 */
package io.cloudx.sdk.jni_bridge.internal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object ExtraParameterJson {

    sealed interface Result {
        object Invalid : Result
        data class Value(val value: Any?) : Result
    }

    fun decode(json: String): Result {
        return try {
            val value = JSONObject(json)
            // {"value": null} still counts as present and decodes to Value(null), which is
            // distinct from Invalid.
            if (value.has("value")) {
                Result.Value(value = value.opt("value").toJavaObject())
            } else {
                Result.Invalid
            }
        } catch (_: JSONException) {
            Result.Invalid
        }
    }

    private fun Any?.toJavaObject(): Any? = when {
        this == null || this == JSONObject.NULL -> null
        this is JSONObject -> keys().asSequence().associateWithTo(mutableMapOf<String, Any?>()) { key ->
            get(key).toJavaObject()
        }
        this is JSONArray -> List(length()) { index -> get(index).toJavaObject() }
        else -> this
    }
}
