package io.cloudx.sdk.internal.bid

/**
 * Represents non-bid responses from a single demand seat/source.
 *
 * Contains information about why a seat didn't provide a bid.
 */
internal data class SeatNonBid(
    /** Identifier of the seat/source that declined to bid (null if not specified) */
    val seat: String?,
    /** List of reasons why this seat didn't bid */
    val nonBids: List<NonBid>,
)
