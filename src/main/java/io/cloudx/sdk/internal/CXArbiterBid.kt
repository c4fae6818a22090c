/*
 * Internal CloudX bid that holds the ad unit, network, revenue and payload strings, and always
 * reports the CLOUDX platform with empty extras to its parent.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform

internal class CXArbiterBid(
    val adUnitId: String,
    val networkName: String,
    val networkPlacement: String?,
    val revenue: Double,
    val auctionPayload: String,
    val bidPayload: String,
    val arbiterAuctionPayload: String?,
    val arbiterBidPayload: String?,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.CLOUDX,
    extras = emptyMap()
)
