/*
 * Runs CloudX.arbiter against the local backend. With the example key, several bids go to /arbiter
 * and the backend's pick is returned. A single bid, no bids, the extras-local-app-key or a failed
 * request are decided on the device, either by the highest plaintext bid or by returning the lone
 * bid.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.CXSdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudXArbiterTest : BackendTest() {

    private fun arbiter(vararg bids: CloudXArbiterBid): CloudXArbiterResult {
        var result: CloudXArbiterResult? = null
        // The result arrives through a callback, so awaitMain runs the main looper until it is
        // set; a callback that never fires fails after the default timeout.
        CloudX.arbiter(CloudXArbiterConfiguration.builder(bids.toList()).build()) { result = it }
        awaitMain { result != null }
        return result!!
    }

    private val custom = CloudXArbiterBid.custom("Max", "applovin", 0.004, CloudXArbiterPrecision.EXACT, mapOf("k" to "v"))
    private val levelPlay = CloudXArbiterBid.levelPlay("ironsource", 0.002, "exact")

    @Test
    fun theBackendPicksTheWinnerPricedByReportedGamRevenue() {
        assertNull(initialize())
        // GAM revenue reported by the app becomes the realized price sent for the GAM bid.
        val gamRevenue = CloudXRevenueData.builder(CloudXRevenuePlatform.GAM, 0.009, "banner")
            .adUnitId("arbiter-gam-unit").build()
        assertTrue(CloudX.reportRevenueData(gamRevenue))
        // The realized price is written in the background: wait for it before the arbiter reads it.
        awaitMain { CXSdk.instance.sdkContext?.realizedPriceStore?.get("arbiter-gam-unit") != null }
        val gam = CloudXArbiterBid.gam("arbiter-gam-unit")

        // PubMatic's price is a CPM: 1.9 is 0.0019 per impression, below GAM's 0.009.
        val result = arbiter(custom, gam, levelPlay, CloudXArbiterBid.adMob("arbiter-admob-unit"), CloudXArbiterBid.pubmatic(1.9))

        // GAM's realized 0.009 per impression is above the custom 0.004, LevelPlay's 0.002 and
        // PubMatic's 0.0019, and the backend returns it.
        assertEquals(gam.id, result.bidId)
        assertEquals(CloudXArbiterPlatform.GAM, result.platform)
        val request = backend.requests("/arbiter").single()
        assertEquals("Bearer example-app-key", request.authorization)
        val sentGam = JSONObject(request.body).getJSONArray("bids").getJSONObject(1)
        // Index 1 is the GAM bid, the second one passed. Its reported 0.009 per impression is sent
        // as a CPM: 0.009 × 1000 = 9.0.
        assertEquals(9.0, sentGam.getDouble("lastRealizedEcpm"), 1e-9)
    }

    @Test
    fun withoutAnArbiterEndpointTheHighestPlaintextBidWinsLocally() {
        assertNull(initialize("extras-local-app-key"))
        val result = arbiter(levelPlay, custom)
        assertEquals(custom.id, result.bidId)
        // The winner's extras map from CloudXArbiterBid.custom is handed back in the result.
        assertEquals(mapOf("k" to "v"), result.extras)
        assertTrue(backend.requests("/arbiter").isEmpty())
    }

    @Test
    fun oneBidIsReturnedWithoutTheServiceAndNoBidsGiveNone() {
        assertNull(initialize())
        // A lone bid is returned as it is, with no request to the service.
        assertEquals(levelPlay.id, arbiter(levelPlay).bidId)
        val none = arbiter()
        assertEquals(CloudXArbiterPlatform.NONE, none.platform)
        assertNull(none.bidId)
        assertTrue(backend.requests("/arbiter").isEmpty())
    }

    @Test
    fun aFailingArbiterFallsBackToTheHighestPlaintextBid() {
        assertNull(initialize())
        // Closing the backend after initialization makes the /arbiter request fail. The local pick
        // then takes the custom 0.004 over LevelPlay's 0.002.
        backend.close()
        assertEquals(custom.id, arbiter(custom, levelPlay).bidId)
    }
}
