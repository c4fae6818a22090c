/*
 * Checks the meta adapter under NetworksOneTest in three cases. An interstitial loads and shows,
 * and its bidder token holds the app's package name. A banner reports its revenue once its
 * impression fires. An empty bid payload fails with ADAPTER_NO_FILL.
 */
package io.cloudx.adapter.meta

import io.cloudx.adapter.NetworksOneTest
import android.view.ViewGroup
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXErrorCode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetaAdapterTest : NetworksOneTest() {

    @Test
    fun initializesBidsLoadsAndShows() {
        initializeNetworks()
        assertEquals("meta", loadAndShow("interstitial-meta").networkName)
        // The collector asks only adapters whose Initializer reported success.
        val token = JSONObject(bidderSignals("meta")!!.getString("bidder_token"))
        assertEquals(context.packageName, token.getString("package"))
    }

    @Test
    fun aBannerWhoseImpressionFiresOnAttachPaysItsRevenue() {
        initializeNetworks()
        val activity = appActivity()
        val banner = CloudX.createBanner(activity, "banner-meta")
        var paid: CloudXAd? = null
        banner.revenueListener = object : CloudXAdRevenueListener {
            override fun onAdRevenuePaid(cloudXAd: CloudXAd) { paid = cloudXAd }
        }
        // The banner is attached to the activity's content view before load, because the
        // impression, and with it the revenue callback, fires on attach. awaitMain then runs the
        // main looper until onAdRevenuePaid sets paid.
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(banner)
        banner.load()
        awaitMain { paid != null }
        assertEquals("meta", paid!!.networkName)
    }

    @Test
    fun emptyBidPayloadIsNoFill() {
        initializeNetworks()
        assertEquals(CloudXErrorCode.ADAPTER_NO_FILL, loadError("interstitial-meta-blank")?.code)
    }
}
