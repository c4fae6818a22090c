package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat

/** Synthetic [CloudXAd] used when no ad was loaded. */
internal data class UnloadedErrorCloudXAd(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String = "",
    override val networkPlacement: String? = null,
    override val revenue: Double = 0.0,
    override val revenuePrecision: String = "",
    override val adValues: Map<String, String> = emptyMap(),
) : CloudXAd
