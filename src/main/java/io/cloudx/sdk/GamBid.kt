/*
 * Bid always tagged CloudXArbiterPlatform.GAM; manualRevenuePerImpressionUSD may be null, and
 * extras pass to CloudXArbiterBid.
 */
package io.cloudx.sdk

class GamBid(
    val adUnitId: String,
    val networkName: String,
    val manualRevenuePerImpressionUSD: Double?,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.GAM,
    extras = extras,
)
