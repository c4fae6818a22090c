/*
 * Bundles one auction's bid with its identifiers, ad type and auction payloads.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdType

internal data class BidContext(
    val auctionId: String,
    val adUnitId: String,
    val adUnitName: String,
    val adType: AdType,

    val auctionPayload: String,

    val arbiterAuctionPayload: String?,

    val bid: Bid,

    /** Defaults to `bid.revenue`. */
    val revenue: Double = bid.revenue,

    val orchestrationId: String? = null,
) {
    /**
     * These are read from bid on each access, so they always match the wrapped bid.
     */
    val bidPayload: String get() = bid.bidPayload
    val arbiterBidPayload: String? get() = bid.arbiterBidPayload
}
