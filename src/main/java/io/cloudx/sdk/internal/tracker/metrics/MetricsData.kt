package io.cloudx.sdk.internal.tracker.metrics

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import org.json.JSONObject

/**
 * Builder for metric data
 *
 * Uses MutableMap internally for lightweight JSON construction.
 *
 * Usage:
 * ```
 * val data = MetricsData()
 *     .durationMs(150)
 *     .error(cloudXError)
 *     .httpCode(500)
 * ```
 */
class MetricsData {
    private val map = mutableMapOf<String, Any?>()

    // Performance metrics
    fun durationMs(ms: Long) = apply { map["duration"] = ms }
    /**
     * Each setter overwrites the previous value under its key; the last call wins.
     */
    fun httpCode(code: Int) = apply { map["httpCode"] = code }
    fun errorMessage(msg: String) = apply { map["errorMessage"] = msg }
    fun requestSize(bytes: Long) = apply { map["requestSize"] = bytes }
    fun responseSize(bytes: Long) = apply { map["responseSize"] = bytes }

    // Ad-specific metrics
    internal fun adNetwork(network: AdNetwork) = apply { map["adNetwork"] = network.networkName }
    /**
     * Stored as the enum name, so renaming an AdType constant changes the reported value.
     */
    internal fun adFormat(adType: AdType) = apply { map["adFormat"] = adType.name }
    fun adUnitId(id: String) = apply { map["adUnitId"] = id }
    fun bidRank(rank: Int) = apply { map["bidRank"] = rank }
    fun bidId(id: String) = apply { map["bidId"] = id }

    /**
     * Add error from CloudXError
     * Stores code, message, and optional cause
     */
    fun error(error: CloudXError) = apply {
        // Stores the numeric code of the error's code, not the enum itself.
        map["errorCode"] = error.code.code
        errorMessage(error.message)
        // errorCause is only written when the error has a cause; otherwise any earlier value
        // stays.
        error.cause?.let { cause(it) }
    }

    /**
     * Add underlying cause
     */
    fun cause(throwable: Throwable) = apply { map["errorCause"] = throwable.toString() }

    /**
     * Add custom key-value pair
     */
    fun put(key: String, value: Any) = apply { map[key] = value }

    /**
     * Convert to JSONObject
     */
    fun toJsonObject(): JSONObject {
        // JSONObject omits map entries whose value is null, so absent fields never appear as
        // nulls.
        return JSONObject(map)
    }

    /**
     * Convert to JSON string
     */
    fun toJson(): String {
        return toJsonObject().toString()
    }

    /**
     * Get immutable copy of map
     */
    fun toMap(): Map<String, Any?> = map.toMap()
}
