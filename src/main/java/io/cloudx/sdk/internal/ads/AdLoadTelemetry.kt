package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * Auction context and payload attached to ad load telemetry.
 */
internal data class AdLoadTelemetry(
    val auction: TelemetryAuctionContext,
    val auctionPayload: String,
)
