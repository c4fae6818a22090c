/*
 * Pairs a wrapper with its CloudXAd; telemetry and orchestrationId default to null, and origin
 * defaults to CLOUDX_AUCTION.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd

internal data class LoadedAd<out T : AdWrapper>(
    val wrapper: T,
    val ad: CloudXAd,
    val telemetry: AdLoadTelemetry? = null,
    val origin: AdOrigin = AdOrigin.CLOUDX_AUCTION,
    val orchestrationId: String? = null,
)
