/*
 * Holds an auction's seat bids and non-bids, payload strings and optional no-bid reason; omitted
 * fields default to empty or null.
 */
package io.cloudx.sdk.internal.bid

internal data class BidResponse(
    val auctionId: String,
    val seatBids: List<SeatBid>,
    val auctionPayload: String = "",
    val arbiterAuctionPayload: String? = null,
    /** Bid-response `nbr` (no-bid reason code). */
    val nbr: Int? = null,
    val seatNonBids: List<SeatNonBid> = emptyList(),
)
