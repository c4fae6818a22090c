package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * The ad and auction data shared by every tracked event; payloads default to empty strings, and
 * the flag enables realized-price capture.
 */
internal data class AdLifecycleTrackingContext(
	val auction: TelemetryAuctionContext,
	val adType: AdType,
	val auctionPayload: String = "",
	val bidPayload: String = "",
	val creativeId: String? = null,
	val capturesGoogleRealizedPrice: Boolean = false,
)

/**
 * Builds tracking context from a bid context; the bid's network is the winning bidder, and
 * capturesGoogleRealizedPrice is true only for GoogleWaterfall or GoogleAdManager bids.
 */
internal fun BidContext.toAdLifecycleTrackingContext() =
    AdLifecycleTrackingContext(
        TelemetryAuctionContext(
            auctionId = auctionId,
            adUnitId = adUnitId,
            orchestrationId = orchestrationId,
            adUnitType = adType.name,
            winningBidderName = bid.adNetwork.networkName,
        ),
        adType = adType,
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        creativeId = bid.creativeId,
        capturesGoogleRealizedPrice = bid.adNetwork == AdNetwork.GoogleWaterfall || bid.adNetwork == AdNetwork.GoogleAdManager,
    )
