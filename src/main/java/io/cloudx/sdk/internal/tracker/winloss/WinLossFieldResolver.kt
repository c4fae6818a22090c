package io.cloudx.sdk.internal.tracker.winloss

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.LossReason
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver

/**
 * Builds win/loss event payloads.
 *
 * @param payloadMap Payload attributes added to every event. A value naming a tracking field known
 *   to [trackingFieldResolver] (e.g. `sdk.placement`) is replaced by that field's value for the
 *   auction, or left empty when the auction has none; any other value is sent as it is. Null
 *   values are left out.
 */
internal class WinLossFieldResolver(
    private val payloadMap: Map<String, String?>,
    private val trackingFieldResolver: TrackingFieldResolver,
) {

    fun buildWinLossPayload(
        auctionId: String,
        bid: Bid,
        lossReason: LossReason,
        event: BidLifecycleEvent,
        error: CloudXError? = null,
    ): Map<String, Any?> {
        val payload = mutableMapOf<String, Any?>()
        payloadMap.forEach { (key, value) ->
            if (value == null) return@forEach
            payload[key] = trackingFieldResolver.resolveField(auctionId, value, bid.id)
                ?: if (value in TrackingFieldResolver.DEFAULT_FIELD_NAMES) "" else value
        }
        payload["auctionId"] = auctionId
        payload["bidId"] = bid.id
        payload["network"] = bid.networkNameRaw
        payload["price"] = bid.revenue
        payload["rank"] = bid.rank
        payload["event"] = event.code
        payload["lossReason"] = lossReason.code
        if (error != null) {
            payload["errorCode"] = error.code.code
            payload["errorMessage"] = error.message
        }
        return payload
    }
}
