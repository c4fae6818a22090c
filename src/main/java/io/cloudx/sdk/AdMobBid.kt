/*
 * Holds an AdMob bid's unit, network and optional manual USD revenue, tagged with the ADMOB
 * platform.
 */
package io.cloudx.sdk

class AdMobBid(
    val adUnitId: String,
    val networkName: String,
    val manualRevenuePerImpressionUSD: Double?,
    extras: Map<String, String>
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.ADMOB, extras = extras
)
