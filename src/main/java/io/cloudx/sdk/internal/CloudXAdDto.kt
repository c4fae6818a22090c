/*
 * Provides the concrete CloudXAd record and ways to build it. The record can come from another
 * CloudXAd, optionally with a new placement or native ad, or from a BidContext. The BidContext
 * path packs its payload strings into adValues through cloudXAdValues, so only usable payloads
 * appear as keys.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.bid.BidContext

/**
 * Concrete internal implementation of [CloudXAd].
 *
 * Carries the ad metadata: format, ad unit ID, placement name,
 * network name, and the revenue estimate.
 */
data class CloudXAdDto(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val revenuePrecision: String = "estimated",
    /**
     * The [CloudXNativeAd] instance for native ads; null by default.
     */
    override val nativeAd: CloudXNativeAd? = null,
    /**
     * Network-specific key/values for the ad. Empty map by default.
     */
    override val adValues: Map<String, String> = emptyMap(),
) : CloudXAd

/**
 * Builds the adValues map from up to four payloads, each under its own fixed key. For example,
 * cloudXAdValues("a", "", " ", null) yields only auction_payload = "a".
 */
internal fun cloudXAdValues(
    auctionPayload: String = "",
    bidPayload: String = "",
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
): Map<String, String> = buildMap {
    // The two required payloads are dropped only when empty, so a whitespace-only auction or bid
    // payload is still stored.
    if (auctionPayload.isNotEmpty()) put("auction_payload", auctionPayload)
    if (bidPayload.isNotEmpty()) put("bid_payload", bidPayload)
    // Arbiter payloads are dropped when null or blank, which is stricter than the check above; the
    // null check also lets the value be put as a non-null String.
    if (!arbiterAuctionPayload.isNullOrBlank()) {
        put("arbiter_auction_payload", arbiterAuctionPayload)
    }
    if (!arbiterBidPayload.isNullOrBlank()) {
        put("arbiter_bid_payload", arbiterBidPayload)
    }
}

/**
 * Copies every CloudXAd property into a CloudXAdDto, so any implementation gains data-class
 * equality and copy(). The same adValues map and nativeAd objects are reused, not duplicated.
 */
internal fun CloudXAd.toDto(): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    nativeAd = nativeAd,
    adValues = adValues
)

/**
 * Same copy as toDto but with placement replaced; passing null clears it.
 */
internal fun CloudXAd.withPlacement(placement: String?): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    nativeAd = nativeAd,
    adValues = adValues
)

/**
 * Same copy as toDto but with nativeAd replaced; passing null removes the native ad.
 */
internal fun CloudXAd.withNativeAd(nativeAd: CloudXNativeAd?): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    nativeAd = nativeAd,
    adValues = adValues
)

/**
 * revenuePrecision is not set here, so it stays at its default "estimated".
 */
internal fun BidContext.toCloudXAd(
    adFormat: CloudXAdFormat,
    placement: String? = null,
): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = this.adUnitId,
    placement = placement,
    networkName = bid.networkNameRaw,
    networkPlacement = bid.networkPlacement,
    revenue = this.revenue,
    adValues = cloudXAdValues(
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        arbiterAuctionPayload = arbiterAuctionPayload,
        arbiterBidPayload = arbiterBidPayload
    )
)
