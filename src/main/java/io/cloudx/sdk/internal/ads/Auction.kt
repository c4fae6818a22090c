package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.Bid

/**
 * A single block of [bids] produced by an auction response, plus its auction-level
 * identifiers.
 *
 * - [auctionId] identifies this block's auction attempt.
 * - [auctionPayload] is the backend telemetry payload for this block; [arbiterAuctionPayload] is the
 *   arbiter's payload, when present.
 * - [orchestrationId] is the caller-supplied trace id.
 */
internal data class Auction(
    val auctionId: String,
    val bids: List<Bid>,
    val auctionPayload: String = "",
    val arbiterAuctionPayload: String? = null,
    val orchestrationId: String? = null,
)
