/*
 * Converts arbiter JSON to and from SDK types. jsonToArbiterResponse parses a response body, and
 * any parse error becomes a NETWORK_INVALID_RESPONSE failure instead of an exception. toJson and
 * toJsonArray serialize bids: first the fields every bid has, then fields specific to its subtype.
 * For AdMob and GAM bids, the last realized price from an optional RealizedPriceStore is added.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.AdMobBid
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CustomBid
import io.cloudx.sdk.GamBid
import io.cloudx.sdk.LevelPlayBid
import io.cloudx.sdk.PubMaticBid
import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "ArbiterJson"

/**
 * platform and bidId are required, because getString throws when they are missing, while
 * platformName and extras are optional. For example, {"platform":"admob","bidId":"b1"} yields
 * ADMOB, platformName "ADMOB" and empty extras.
 */
internal fun jsonToArbiterResponse(json: String): CXResult<ArbiterResponse> {
    return try {
        val obj = JSONObject(json)
        val platformName = obj.getString("platform")
        val platform = arbiterPlatformFromName(platformName)
        ArbiterResponse(
            platform,
            obj.optPlatformName(platform.name),
            obj.getString("bidId"),
            obj.optJSONObject("extras")?.toStringMap().orEmpty(),
        ).toSuccess()
    } catch (throwable: Exception) {
        // Every Exception is caught here, including a malformed extras entry thrown from
        // toStringMap, and is logged and returned as its cause.
        CXLogger.e(TAG, "Failed to parse arbiter response JSON", throwable)
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = throwable)
    }
}

/**
 * Bids are written in iteration order, each with the same store.
 */
internal fun Iterable<CloudXArbiterBid>.toJsonArray(
    realizedPriceStore: RealizedPriceStore? = null,
): JSONArray = JSONArray().apply { forEach { put(it.toJson(realizedPriceStore)) } }

/**
 * The extras key is omitted entirely when the map is empty. A bid whose subtype matches no branch
 * below gets only the common keys.
 */
internal fun CloudXArbiterBid.toJson(realizedPriceStore: RealizedPriceStore? = null): JSONObject =
    JSONObject().apply {
        put("bidId", id)
        put("platform", platform.name)
        put("platformName", platformName)
        if (extras.isNotEmpty()) {
            put("extras", JSONObject(extras))
        }
        when (this@toJson) {
            is CXArbiterBid -> {
                put("adUnitId", adUnitId)
                put("networkName", networkName)
                networkPlacement?.let { put("networkPlacement", it) }
                put("revenue", revenue)
                // Payloads are left out when empty, and the arbiter payloads are also left out
                // when null or only whitespace.
                auctionPayload.takeIf { it.isNotEmpty() }?.let { put("auctionPayload", it) }
                bidPayload.takeIf { it.isNotEmpty() }?.let { put("bidPayload", it) }
                arbiterAuctionPayload?.takeIf { it.isNotBlank() }?.let { put("arbiterAuctionPayload", it) }
                arbiterBidPayload?.takeIf { it.isNotBlank() }?.let { put("arbiterBidPayload", it) }
            }

            is LevelPlayBid -> {
                put("networkName", networkName)
                put("revenue", revenue)
                put("precision", precision)
            }

            is PubMaticBid -> {
                put("price", price)
                partnerName?.let { put("partnerName", it) }
            }

            is AdMobBid -> {
                put("adUnitId", adUnitId)
                put("networkName", networkName)
                manualRevenuePerImpressionUSD?.let { put("manualRevenuePerImpressionUSD", it) }
                // Include the last realized price stored for this ad unit, if any.
                val lastRealized = realizedPriceStore?.get(adUnitId)
                // Both realized keys are added only when a store was given and it has an entry for
                // this ad unit.
                if (lastRealized != null) {
                    put("lastRealizedEcpm", lastRealized.cpm)
                    put("lastRealizedPrecision", lastRealized.precision)
                }

            }

            is GamBid -> {
                put("adUnitId", adUnitId)
                put("networkName", networkName)
                manualRevenuePerImpressionUSD?.let { put("manualRevenuePerImpressionUSD", it) }
                // Same as for AdMob: the realized price is added only when the store exists and
                // has an entry.
                val lastRealized = realizedPriceStore?.get(adUnitId)
                if (lastRealized != null) {
                    put("lastRealizedEcpm", lastRealized.cpm)
                    put("lastRealizedPrecision", lastRealized.precision)
                }

            }

            is CustomBid -> {
                put("networkName", networkName)
                put("revenuePerImpressionUSD", revenuePerImpressionUSD)
                // precision is written as its enum name.
                put("precision", precision.name)
            }
        }
    }

private fun JSONObject.toStringMap(): Map<String, String> =
    buildMap {
        // The map gets one entry per extras key, and a value that getString rejects throws up to
        // jsonToArbiterResponse.
        keys().forEach { key -> put(key, getString(key)) }
    }

private fun JSONObject.optPlatformName(default: String): String {
    val value = optString("platformName", default)
    // A JSON null can come back as the text "null". That text, like a blank value, falls back to
    // the platform name.
    return value.takeIf { it.isNotBlank() && it != "null" } ?: default
}

/**
 * Matching ignores case. An unknown name such as "foo" yields an anonymous platform that keeps the
 * name exactly as received, not uppercased.
 */
private fun arbiterPlatformFromName(name: String): CloudXArbiterPlatform = when (name.uppercase()) {
    CloudXArbiterPlatform.CLOUDX.name -> CloudXArbiterPlatform.CLOUDX
    CloudXArbiterPlatform.LEVELPLAY.name -> CloudXArbiterPlatform.LEVELPLAY
    CloudXArbiterPlatform.PUBMATIC.name -> CloudXArbiterPlatform.PUBMATIC
    CloudXArbiterPlatform.ADMOB.name -> CloudXArbiterPlatform.ADMOB
    CloudXArbiterPlatform.GAM.name -> CloudXArbiterPlatform.GAM
    CloudXArbiterPlatform.CUSTOM.name -> CloudXArbiterPlatform.CUSTOM
    CloudXArbiterPlatform.NONE.name -> CloudXArbiterPlatform.NONE
    else -> object : CloudXArbiterPlatform() { override val name: String = name }
}
