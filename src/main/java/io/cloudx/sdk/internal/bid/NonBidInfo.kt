package io.cloudx.sdk.internal.bid

/**
 * Non-bid data: an optional request-level reason plus per-seat non-bid lists.
 */
internal data class NonBidInfo(
    val nbr: Int?, // NBR = No-Bid Reason
    val seatNonBids: List<SeatNonBid>
)
