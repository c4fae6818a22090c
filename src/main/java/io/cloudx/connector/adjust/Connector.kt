/*
 * Reports each paid CloudX ad to Adjust. onAdRevenuePaid copies the ad's revenue, network, unit
 * and placement into an AdjustAdRevenue and hands it to Adjust.trackAdRevenue. No state is kept
 * between calls.
 */
package io.cloudx.connector.adjust

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener

object Connector : CloudXAdRevenueListener {

    private const val FALLBACK_NETWORK = "CloudX"
    private const val CURRENCY_USD = "USD"
    private const val SOURCE = "publisher_sdk"
    private const val AD_TYPE = "ad_type"
    private const val NETWORK_PLACEMENT = "network_placement"

    override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
        val adRevenue = AdjustAdRevenue(SOURCE)
        adRevenue.setRevenue(cloudXAd.revenue, CURRENCY_USD)
        // An empty network name is reported as "CloudX".
        adRevenue.setAdRevenueNetwork(cloudXAd.networkName.ifEmpty { FALLBACK_NETWORK })
        adRevenue.setAdRevenueUnit(cloudXAd.adUnitId)
        // Each callback counts as exactly one impression.
        adRevenue.setAdImpressionsCount(1)

        adRevenue.addCallbackParameter(AD_TYPE, cloudXAd.adFormat.name)
        // A null or empty placement is skipped rather than sent.
        cloudXAd.placement?.ifEmpty { null }
            ?.let { adRevenue.setAdRevenuePlacement(it) }

        cloudXAd.networkPlacement?.ifEmpty { null }
            ?.let { adRevenue.addCallbackParameter(NETWORK_PLACEMENT, it) }

        Adjust.trackAdRevenue(adRevenue)

    }


}
