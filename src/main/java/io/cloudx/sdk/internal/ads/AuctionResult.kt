package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType

/**
 * Result of an auction for an ad unit.
 */
internal data class AuctionResult(
    val adType: AdType,
    val auctionId: String,
    val adUnitId: String,
    val filled: Boolean,
    val auctionPayload: String = "",
    val postBid: Boolean = false,
)
