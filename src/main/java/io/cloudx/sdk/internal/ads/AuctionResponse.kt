/*
 * Holds the ranked bids for one auction ID; auctionPayload may be omitted.
 */
package io.cloudx.sdk.internal.ads

internal data class AuctionResponse<T : CXAdapterWrapper>(
    val rankedBids: List<RankedBid<T>>,
    val auctionId: String,
    val auctionPayload: String = ""
)
