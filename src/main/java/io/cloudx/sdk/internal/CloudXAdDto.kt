package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXNativeAd

/**
 * Concrete internal implementation of [CloudXAd].
 *
 * Carries the ad metadata: format, ad unit ID, placement name,
 * network name, and the revenue estimate.
 */
data class CloudXAdDto(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val revenuePrecision: String = "estimated",
    /**
     * The [CloudXNativeAd] instance for native ads; null by default.
     */
    override val nativeAd: CloudXNativeAd? = null,
    /**
     * Network-specific key/values for the ad. Empty map by default.
     */
    override val adValues: Map<String, String> = emptyMap(),
) : CloudXAd
