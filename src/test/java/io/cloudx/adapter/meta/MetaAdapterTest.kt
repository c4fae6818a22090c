package io.cloudx.adapter.meta

import io.cloudx.adapter.NetworksOneTest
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
    fun emptyBidPayloadIsNoFill() {
        initializeNetworks()
        assertEquals(CloudXErrorCode.ADAPTER_NO_FILL, loadError("interstitial-meta-blank")?.code)
    }
}
