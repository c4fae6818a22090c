package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork

/** Distinct (network, adUnitId, adFormat) token slot for refill jobs. */
internal data class BidTokenRefillTarget(
    val network: AdNetwork,
    val adUnitId: String,
    val adFormat: CloudXAdFormat,
)
