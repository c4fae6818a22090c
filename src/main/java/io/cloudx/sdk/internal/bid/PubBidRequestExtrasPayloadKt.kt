/*
 * Converts publisher-supplied extras into values that can go into a JSON bid request, and returns
 * null for any value that should be dropped. `coercePubBidRequestExtra` sends `minFloor` and
 * `minFloors` to floor checks and sends every other key through `coerceJsonValue`.
 * `coerceJsonValue` recurses through `coerceJsonObject` and `coerceJsonArray` and extends a dotted
 * or indexed path, which appears in each warning. `toPubBidRequestExtrasJson` then packs the
 * coerced values into one object.
 */
@file:JvmName("PubBidRequestExtrasPayloadKt")

package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXLogger
import org.json.JSONArray
import org.json.JSONObject

private const val MIN_FLOORS_KEY = "minFloors"
private const val MIN_FLOOR_KEY = "minFloor"

/**
 * Validates and converts a publisher-supplied extras value to a JSON-serializable value, or
 * returns null to drop it. `minFloor`/`minFloors` are validated as floor values.
 */
internal fun coercePubBidRequestExtra(
    key: String,
    value: Any,
    logger: CloudXLogger,
): Any? {
    // Floors skip the generic path, so the numeric string " 1.5 " becomes the Double 1.5 instead
    // of staying a string.
    if (key == MIN_FLOOR_KEY) {
        val floor = coerceFloor(value)
        if (floor == null) logger.w("Dropped invalid $MIN_FLOOR_KEY value: $value")
        return floor
    }
    if (key == MIN_FLOORS_KEY) {
        // Only a fully valid list is wrapped. For example, [1, "2"] becomes [1.0, 2.0], while [1,
        // -2] gives null, so the key is dropped.
        val floors = coerceFloors(value)?.let { JSONArray(it) }
        if (floors == null) logger.w("Dropped invalid $MIN_FLOORS_KEY value: $value")
        return floors
    }
    return coerceJsonValue(value, "local_extra_parameters.$key", logger)
}

internal fun toPubBidRequestExtrasJson(extras: Map<String, Any?>): JSONObject? {
    // An empty map gives null rather than an empty object.
    if (extras.isEmpty()) return null
    return JSONObject().also { obj -> extras.forEach { (k, v) -> obj.put(k, v) } }
}

private fun coerceJsonValue(
    value: Any?,
    path: String,
    logger: CloudXLogger,
): Any? {
    if (value == null) return null
    // This check runs before the `when` below, because a Double is a Number and would otherwise
    // pass through unchanged. JSON has no form for NaN or infinity.
    if (value is Double && !value.isFinite()) {
        logger.w("Dropped $path: non-finite Double ($value) not permitted in JSON")
        return null
    }
    if (value is Float && !value.isFinite()) {
        logger.w("Dropped $path: non-finite Float ($value) not permitted in JSON")
        return null
    }
    // Primitive arrays are boxed into lists, so they share the array path and its all-or-nothing
    // rule.
    return when (value) {
        is String, is Number, is Boolean -> value
        is Map<*, *> -> coerceJsonObject(value, path, logger)
        is Iterable<*> -> coerceJsonArray(value, path, logger)
        is Array<*> -> coerceJsonArray(value.asList(), path, logger)
        is DoubleArray -> coerceJsonArray(value.toList(), path, logger)
        is FloatArray -> coerceJsonArray(value.toList(), path, logger)
        is IntArray -> coerceJsonArray(value.toList(), path, logger)
        is LongArray -> coerceJsonArray(value.toList(), path, logger)
        else -> {
            logger.w("Dropped $path of unsupported type ${value::class.java.simpleName}")
            null
        }
    }
}

private fun coerceJsonObject(
    map: Map<*, *>,
    path: String,
    logger: CloudXLogger,
): JSONObject? {
    val obj = JSONObject()
    map.forEach { (key, value) ->
        val k = key as? String
        // A non-String key drops only that entry; the other entries are kept.
        if (k == null) {
            logger.w("Dropped $path entry with non-string key: $key")
            return@forEach
        }
        coerceJsonValue(value, "$path.$k", logger)?.let { obj.put(k, it) }
    }
    // An object whose entries were all dropped becomes null, so its parent drops it too. For
    // example, {1: "a"} gives null.
    return obj.takeIf { it.length() > 0 }
}

private fun coerceJsonArray(
    items: Iterable<*>,
    path: String,
    logger: CloudXLogger,
): JSONArray? {
    val array = JSONArray()
    items.forEachIndexed { index, item ->
        val coerced = coerceJsonValue(item, "$path[$index]", logger)
        if (coerced == null) {
            logger.w("Discarding $path: element at index $index is unsupported")
            // This returns from the whole function, so one unsupported element discards the entire
            // array, unlike objects.
            return null
        }
        array.put(coerced)
    }
    // An empty input array also gives null.
    return array.takeIf { it.length() > 0 }
}

/** Accepts finite non-negative numeric values or their numeric string form. */
private fun coerceFloor(value: Any?): Double? {
    val number =
        when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }
    // Negative and non-finite numbers are rejected. For example, "-1" and -1 both give null.
    return number?.takeIf { it.isFinite() && it >= 0.0 }
}

private fun coerceFloors(value: Any?): List<Double>? {
    val items =
        when (value) {
            is Iterable<*> -> value.toList()
            is Array<*> -> value.toList()
            is DoubleArray -> value.toList()
            is FloatArray -> value.toList()
            is IntArray -> value.toList()
            is LongArray -> value.toList()
            is String -> {
                val raw = value.trim()
                // A string is read as JSON array text, such as "[0.5, \"1\"]". Malformed text
                // gives null through runCatching.
                if (raw.isEmpty()) return null
                runCatching {
                    val json = JSONArray(raw)
                    List(json.length()) { json.get(it) }
                }.getOrNull() ?: return null
            }
            else -> return null
        }
    // An empty list is not a valid floor list.
    if (items.isEmpty()) return null
    // A null or invalid element rejects the whole list. For example, [0.5, null] gives null.
    return items.map { item -> if (item == null) return null else coerceFloor(item) ?: return null }
}
