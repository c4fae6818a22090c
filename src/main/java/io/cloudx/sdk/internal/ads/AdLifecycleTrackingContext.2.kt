package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * Builds tracking context from a bid context; exchange is always "cloudx", and googleOrigin is
 * true only for GoogleWaterfall or GoogleAdManager bids.
 */
internal fun BidContext.toAdLifecycleTrackingContext() =
    AdLifecycleTrackingContext(
        TelemetryAuctionContext(
            auctionId = auctionId,
            adUnitId = adUnitId,
            orchestrationId = orchestrationId,
            adFormat = adType.name,
            exchange = "cloudx",
            adNetworkSource = bid.adNetwork.networkName,
        ),
        adType = adType,
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        creativeId = bid.creativeId,
        googleOrigin = bid.adNetwork == AdNetwork.GoogleWaterfall || bid.adNetwork == AdNetwork.GoogleAdManager,
    )
