/*
 * Tests that ad revenue reaches the /events/revenue endpoint from three sources: a publisher
 * report through CloudX.reportRevenueData, an AppLovin MAX impression published on
 * AppLovinCommunicator, and a LevelPlay impression handed to its listeners. The tests first poll
 * reportRevenueData until it returns true, as a sign that the revenue pipeline set up by
 * initialize is subscribed. hostImpression then lets the host publish and scans every posted event
 * for the wanted platform name. The last two tests check that reports are refused before
 * initialization, with a blank platform, or without an endpoint, and that the Adjust connector
 * ends up registered on AdRevenueDispatcher.
 */
package io.cloudx.sdk

import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.ironsource.Y8
import com.ironsource.na
import io.cloudx.connector.adjust.Connector
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.testing.CXDebugConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudXRevenueTest : BackendTest() {

    /**
     * A fixed report: 0.0042 USD for an interstitial on ad unit "inmobi-unit". The tests read
     * these values back from the posted event.
     */
    private fun revenue(platform: CloudXRevenuePlatform) =
        CloudXRevenueData.builder(platform, 0.0042, "interstitial").currencyCode("USD").adUnitId("inmobi-unit").build()

    @Test
    fun reportedRevenueReachesTheAdRevenueEndpoint() {
        assertNull(initialize())
        // True once the ILRD tracker, started at initialization, has subscribed.
        awaitMain { CloudX.reportRevenueData(revenue(CloudXRevenuePlatform.INMOBI)) }
        awaitMain { backend.requests("/events/revenue").isNotEmpty() }
        // The body is a JSON array of events, and the fields sit under adRevenue. single() expects
        // one request, so the polling tries that returned false must have posted nothing.
        val event = JSONArray(backend.requests("/events/revenue").single().body).getJSONObject(0).getJSONObject("adRevenue")
        assertEquals("InMobi", event.getString("platform"))
        // A delta of 0.0 requires the exact double to come back.
        assertEquals(0.0042, event.getDouble("revenue"), 0.0)
        assertEquals("interstitial", event.getString("adFormat"))
        assertEquals("inmobi-unit", event.getString("adUnitId"))
    }

    /** Initializes, lets the host [publish] an impression, and returns the revenue event posted for [platform]. */
    private fun hostImpression(platform: String, publish: () -> Unit): JSONObject {
        assertNull(initialize())
        // The hosts' providers subscribe before the publisher-reported one that takes this report.
        awaitMain { CloudX.reportRevenueData(revenue(CloudXRevenuePlatform.INMOBI)) }
        publish()
        // The InMobi report made during setup also posts an event, so the loop keeps scanning all
        // requests until one names the wanted platform.
        var event: JSONObject? = null
        awaitMain {
            event = backend.requests("/events/revenue").map { JSONArray(it.body).getJSONObject(0).getJSONObject("adRevenue") }
                .firstOrNull { it.getString("platform") == platform }
            event != null
        }
        // awaitMain returned on a true check, so event was set on that pass.
        return event!!
    }

    @Test
    fun anAppLovinMaxImpressionReachesTheAdRevenueEndpoint() {
        val event = hostImpression("AppLovin") {
            // The Bundle keys revenue and max_ad_unit_id are expected back as revenue and
            // adUnitId.
            val data = Bundle().apply { putDouble("revenue", 0.0031); putString("max_ad_unit_id", "max-unit") }
            AppLovinCommunicator.getInstance().publish(AppLovinCommunicatorMessage(data, "max_revenue_events"))
        }
        assertEquals(0.0031, event.getDouble("revenue"), 0.0)
        assertEquals("max-unit", event.getString("adUnitId"))
    }

    @Test
    fun aLevelPlayImpressionReachesTheAdRevenueEndpoint() {
        val event = hostImpression("LevelPlay") {
            // As LevelPlay 9.0.0 reports an impression: its impression data, to each listener in its registry.
            val data = Y8(JSONObject().put("revenue", 0.0027).put("mediationAdUnitId", "lp-unit"))
            HashSet(na.b().a()).forEach { it.a(data) }
        }
        assertEquals(0.0027, event.getDouble("revenue"), 0.0)
        assertEquals("lp-unit", event.getString("adUnitId"))
    }

    @Test
    fun revenueIsDroppedBeforeInitializationWithABlankPlatformAndWithoutAnEndpoint() {
        // Before initialize, a report is refused and returns false.
        assertFalse(CloudX.reportRevenueData(revenue(CloudXRevenuePlatform.INMOBI)))
        assertNull(initialize())
        // A custom platform name made only of spaces counts as blank and is refused.
        assertFalse(CloudX.reportRevenueData(revenue(CloudXRevenuePlatform.custom("  "))))
        // Deinitializing lets initialize run again, this time with a different app key.
        CXDebugConfig.deinitialize()
        // This config has no sdkAdRevenueEndpointURL.
        assertNull(initialize("extras-local-app-key"))
        assertFalse(CloudX.reportRevenueData(revenue(CloudXRevenuePlatform.INMOBI)))
    }

    @Test
    fun theAdjustConnectorIsRegisteredAfterInitialization() {
        // Removes any registration left from earlier, so that after initialize the count can only
        // drop again once the connector has been registered anew.
        AdRevenueDispatcher.unregister(Connector)
        assertNull(initialize())
        // Unregistering shrinks the listeners only once the resolver has registered the connector.
        awaitMain {
            // Each poll unregisters. While the connector is not yet registered the size stays the
            // same and the check retries.
            val before = AdRevenueDispatcher.size
            AdRevenueDispatcher.unregister(Connector)
            AdRevenueDispatcher.size == before - 1
        }
    }
}
