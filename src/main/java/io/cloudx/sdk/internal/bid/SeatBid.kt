package io.cloudx.sdk.internal.bid

/**
 * Represents bids from a single demand seat/source.
 */
internal data class SeatBid(
    /** List of bids from this seat */
    val bids: List<Bid>,
)
