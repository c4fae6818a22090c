/*
 * Holds the identifiers and opaque payload strings for one ad render, and turns them into a JSON
 * object for third-party renderers. Each instance gets its own random render session id unless one
 * is passed. Because this is a data class, copy() keeps that id unless a new one is given.
 * admHashFromAdm produces a short markup fingerprint that can fill admHash.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.util.randomUUID
import java.security.MessageDigest

/**
 * Telemetry context for 3rd-party renderers.
 *
 * Payload strings are forwarded as-is (not required to be JSON by the SDK).
 */
data class RendererTelemetryContext(
    val auctionId: String?,
    val bidId: String?,
    val creativeId: String?,
    val creativeType: String?,
    val adFormat: String?,
    val networkName: String?,
    val advertiserDomain: String?,
    val admHash: String?,
    val sdkVersion: String?,
    val auctionTelemetryPayload: String?,
    val bidTelemetryPayload: String?,
    val renderSessionId: String = randomUUID()
) {
    /**
     * Null, empty and whitespace-only values are left out entirely rather than written as empty
     * strings, so a key appears only when it carries text. Payloads are put in as plain strings,
     * not parsed as JSON.
     */
    fun toRendererJson(): org.json.JSONObject = org.json.JSONObject().apply {
        putIfNotBlank("auctionId", auctionId)
        putIfNotBlank("bidId", bidId)
        putIfNotBlank("creativeId", creativeId)
        putIfNotBlank("creativeType", creativeType)
        putIfNotBlank("adFormat", adFormat)
        putIfNotBlank("networkName", networkName)
        putIfNotBlank("advertiserDomain", advertiserDomain)
        putIfNotBlank("admHash", admHash)
        putIfNotBlank("sdkVersion", sdkVersion)
        putIfNotBlank("renderSessionId", renderSessionId)
        putIfNotBlank("auctionTelemetryPayload", auctionTelemetryPayload)
        putIfNotBlank("bidTelemetryPayload", bidTelemetryPayload)
    }

    private fun org.json.JSONObject.putIfNotBlank(key: String, value: String?) {
        if (!value.isNullOrBlank()) put(key, value)
    }

    companion object {
        /** First 8 hex characters of the SHA-256 digest of the ad markup, or null if there is none. */
        fun admHashFromAdm(adm: String?): String? {
            if (adm.isNullOrEmpty()) return null
            // Kotlin's toByteArray encodes as UTF-8, so the same markup always gives the same
            // hash. Whitespace-only markup passes the empty check above and is hashed.
            val digest = MessageDigest.getInstance("SHA-256").digest(adm.toByteArray())
            // Each byte becomes two lowercase hex digits, so eight characters cover the first four
            // digest bytes. For example, bytes 0x0a and 0xff give "0aff".
            return digest.joinToString(separator = "") {
                "%02x".format(it)
            }.take(8)
        }
    }
}
