package io.cloudx.sdk.internal.util

import android.os.Bundle
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts a [JSONObject] to a native Android [Bundle].
 *
 * Only JSON values of type [String], [Boolean], [Int], [Long], [Double],
 * nested [JSONObject], and [JSONArray] are supported.
 *
 * A [JSONArray] is stored as:
 *  - an empty `String[]` when the array is empty
 *  - `ArrayList<Bundle>` when the first entry is a JSON object; entries that are
 *    not JSON objects are skipped with a warning log
 *  - otherwise `String[]`, with every entry converted to its string form
 *
 * Unsupported value types are skipped with a warning log.
 */
internal fun JSONObject.toBundle(): Bundle {
    val bundle = Bundle()
    keys().forEach { key ->
        when (val value = opt(key)) {
            is String -> bundle.putString(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is JSONObject -> bundle.putBundle(key, value.toBundle())
            is JSONArray -> bundle.putJsonArray(key, value)
            else -> CXLogger.w(
                "JSONObject.toBundle",
                "Unsupported type for key '$key': ${value?.javaClass?.name}",
            )
        }
    }
    return bundle
}

/**
 * Reads all primitives, arrays and nested objects from a [Bundle] and builds a
 * [JSONObject].
 *
 * Notes:
 * - Blank keys and null values are skipped.
 * - Values that cannot be represented in JSON (for example `Map<*, *>`,
 *   `Serializable`, or a `Parcelable` other than [Bundle]) are skipped with a
 *   warning log.
 * - Non-finite floating-point values are skipped with a warning log.
 * - Nested bundles and arrays that end up empty are omitted.
 */
internal fun Bundle.toJsonObject(): JSONObject = bundleToJsonObject(keySet()) { key -> get(key) }

/**
 * Taking the keys and a reader function lets values be read through any accessor and keeps one
 * read failure from aborting the whole conversion.
 */
internal fun bundleToJsonObject(
    keys: Set<String>,
    valueForKey: (String) -> Any?,
): JSONObject = JSONObject().apply {
    keys.forEach { key ->
        if (key.isBlank()) return@forEach

        // Reading a value may throw; such keys are skipped.
        val value = runCatching { valueForKey(key) }
            .getOrElse { throwable ->
                CXLogger.w(
                    "Bundle.toJsonObject",
                    "Skipping key '$key' because value read failed: ${throwable.javaClass.name}: ${throwable.message}",
                )
                // Only this key is dropped; the remaining keys are still converted.
                return@forEach
            }
            ?: return@forEach

        when (value) {
            is String -> put(key, value)
            is Boolean -> put(key, value)
            is Int -> put(key, value)
            is Long -> put(key, value)
            is Double -> {
                // JSONObject rejects NaN and infinities with an exception, so they are logged and
                // left out.
                if (value.isFinite()) {
                    put(key, value)
                } else {
                    logUnsupportedBundleValue(key, value)
                }
            }

            is Float -> {
                // Float gets the same finite check as Double, because put widens it to a double.
                if (value.isFinite()) {
                    put(key, value)
                } else {
                    logUnsupportedBundleValue(key, value)
                }
            }

            is JSONObject -> put(key, value)
            is JSONArray -> put(key, value)

            is Bundle -> value.toJsonObject().takeIf { it.length() > 0 }?.let { put(key, it) }
            is Array<*> -> putBundleArray(key, value.asList())
            is ArrayList<*> -> putBundleArray(key, value)
            is BooleanArray -> put(key, JSONArray().apply { value.forEach { put(it) } })
            is IntArray -> put(key, JSONArray().apply { value.forEach { put(it) } })
            is LongArray -> put(key, JSONArray().apply { value.forEach { put(it) } })
            is DoubleArray -> putBundleArray(key, value.toList())
            is FloatArray -> putBundleArray(key, value.toList())

            else -> logUnsupportedBundleValue(key, value)
        }
    }
}

private fun Bundle.putJsonArray(key: String, array: JSONArray) {
    when {
        // An empty array has no first entry to pick a type from, so it is stored as an empty
        // String array.
        array.length() == 0 -> putStringArray(key, emptyArray())

        // Only the first entry decides the array type; for [{"a":1}, "x"] the result holds one
        // Bundle and logs entry 1.
        array.opt(0) is JSONObject -> {
            val bundles = ArrayList<Bundle>(array.length())
            for (i in 0 until array.length()) {
                val item = array.opt(i)
                if (item is JSONObject) {
                    bundles.add(item.toBundle())
                } else {
                    CXLogger.w(
                        "JSONObject.toBundle",
                        "Skipping mixed-type array at key '$key' (entry $i is ${item?.javaClass?.name}, expected JSONObject)",
                    )
                }
            }
            putParcelableArrayList(key, bundles)
        }

        else -> {
            // optString turns numbers and booleans into text, so [1, true] becomes ["1", "true"]
            // and the original types are lost on the way back.
            val strings = Array(array.length()) { i -> array.optString(i) }
            putStringArray(key, strings)
        }
    }
}

private fun JSONObject.putBundleArray(key: String, values: Iterable<*>) {
    val jsonArray = JSONArray()
    values.forEachIndexed { index, value ->
        when (value) {
            // Null entries are dropped without a log, so the array can come out shorter than the
            // source.
            null -> Unit
            is String -> jsonArray.put(value)
            is Boolean -> jsonArray.put(value)
            is Int -> jsonArray.put(value)
            is Long -> jsonArray.put(value)
            is Double -> {
                if (value.isFinite()) {
                    jsonArray.put(value)
                } else {
                    logUnsupportedBundleValue("$key[$index]", value)
                }
            }

            is Float -> {
                if (value.isFinite()) {
                    jsonArray.put(value)
                } else {
                    logUnsupportedBundleValue("$key[$index]", value)
                }
            }

            is Bundle -> value.toJsonObject().takeIf { it.length() > 0 }?.let(jsonArray::put)
            else -> logUnsupportedBundleValue("$key[$index]", value)
        }
    }
    // An array whose entries were all skipped is left out rather than written as [], in line with
    // how empty nested bundles are handled.
    if (jsonArray.length() > 0) {
        put(key, jsonArray)
    }
}

private fun logUnsupportedBundleValue(key: String, value: Any?) {
    CXLogger.w(
        "Bundle.toJsonObject",
        "Unsupported type for key '$key': ${value?.javaClass?.name}",
    )
}
