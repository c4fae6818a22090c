package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * The ad and auction data shared by every tracked event; payloads default to empty strings, and
 * the flag enables realized-price capture.
 */
data class AdLifecycleTrackingContext(
	val auction: TelemetryAuctionContext,
	val adType: AdType,
	val auctionPayload: String = "",
	val bidPayload: String = "",
	val creativeId: String? = null,
	val capturesGoogleRealizedPrice: Boolean = false,
)
