/*
 * Bid always tagged CloudXArbiterPlatform.CUSTOM, passing the caller's platformName and extras
 * through to CloudXArbiterBid.
 */
package io.cloudx.sdk

class CustomBid(
    platformName: String,
    val networkName: String,
    val revenuePerImpressionUSD: Double,
    val precision: CloudXArbiterPrecision,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.CUSTOM,
    extras = extras,
    platformName = platformName,
)
