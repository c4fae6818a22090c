/*
 * Builds a renderer telemetry context from a bid plus auction id, ad format and auction payload.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.RendererTelemetryContext
import java.util.Locale

/**
 * creativeType is the enum name lower-cased with Locale.ROOT, and advertiserDomain is the first
 * adomain entry, or null when the list is null or empty.
 */
internal fun buildRendererTelemetryContext(
    bid: Bid,
    auctionId: String,
    adFormat: String,
    auctionPayload: String,
): RendererTelemetryContext = RendererTelemetryContext(
    auctionId = auctionId,
    bidId = bid.id,
    creativeId = bid.creativeId,
    creativeType = bid.creativeType?.name?.lowercase(Locale.ROOT),
    adFormat = adFormat,
    networkName = bid.networkNameRaw,
    advertiserDomain = bid.adomain?.firstOrNull(),
    admHash = RendererTelemetryContext.admHashFromAdm(bid.adm),
    sdkVersion = "4.7.0",
    auctionTelemetryPayload = auctionPayload,
    bidTelemetryPayload = bid.bidPayload,
)
