package io.cloudx.sdk

import io.cloudx.connector.adjust.Connector
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.testing.CXDebugConfig
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudXRevenueTest : BackendTest() {

    private fun revenue(platform: CloudXRevenuePlatform) =
        CloudXRevenueData.builder(platform, 0.0042, "interstitial").currencyCode("USD").adUnitId("inmobi-unit").build()

    @Test
    fun reportedRevenueReachesTheAdRevenueEndpoint() {
        assertNull(initialize())
        // True once the ILRD tracker, started at initialization, has subscribed.
        awaitMain { CloudX.reportRevenueData(revenue(CloudXRevenuePlatform.INMOBI)) }
        awaitMain { backend.requests("/events/revenue").isNotEmpty() }
        val event = JSONArray(backend.requests("/events/revenue").single().body).getJSONObject(0).getJSONObject("adRevenue")
        assertEquals("InMobi", event.getString("platform"))
        assertEquals(0.0042, event.getDouble("revenue"), 0.0)
        assertEquals("interstitial", event.getString("adFormat"))
        assertEquals("inmobi-unit", event.getString("adUnitId"))
    }

    @Test
    fun revenueIsDroppedBeforeInitializationWithABlankPlatformAndWithoutAnEndpoint() {
        assertFalse(CloudX.reportRevenueData(revenue(CloudXRevenuePlatform.INMOBI)))
        assertNull(initialize())
        assertFalse(CloudX.reportRevenueData(revenue(CloudXRevenuePlatform.custom("  "))))
        CXDebugConfig.deinitialize()
        // This config has no sdkAdRevenueEndpointURL.
        assertNull(initialize("extras-local-app-key"))
        assertFalse(CloudX.reportRevenueData(revenue(CloudXRevenuePlatform.INMOBI)))
    }

    @Test
    fun theAdjustConnectorIsRegisteredAfterInitialization() {
        AdRevenueDispatcher.unregister(Connector)
        assertNull(initialize())
        // Unregistering shrinks the listeners only once the resolver has registered the connector.
        awaitMain {
            val before = AdRevenueDispatcher.size
            AdRevenueDispatcher.unregister(Connector)
            AdRevenueDispatcher.size == before - 1
        }
    }
}
