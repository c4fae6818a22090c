/*
 * Groups ad unit ID, bid, revenue and auction data; only arbiterAuctionPayload may be null.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.Bid

internal data class AdapterParams(
    val adUnitId: String,
    val bid: Bid,
    val revenue: Double,
    val auctionId: String,
    val auctionPayload: String,
    val arbiterAuctionPayload: String?,
)
