/*
 * Drives the bigo adapter through the SDK under NetworksTwoTest. One test loads and shows an
 * interstitial, then reads the bid token the adapter put in the last auction request for that ad
 * unit. The other expects a refused bid to fail with ADAPTER_INVALID_SERVER_EXTRAS.
 */
package io.cloudx.adapter.bigo

import io.cloudx.adapter.NetworksTwoTest
import io.cloudx.sdk.CloudXErrorCode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BigoAdapterTest : NetworksTwoTest() {

    @Test
    fun interstitialLoadsAndShowsThroughTheSdk() {
        initializeNetworks()
        loadAndShow("interstitial-bigo")
        assertEquals(listOf("loaded:bigo", "displayed", "hidden"), events)
        // This bid token is a plain JSON string, not base64 like the moloco, mintegral and verve
        // tokens.
        val token = JSONObject(bidderSignals("interstitial-bigo", "bigo")!!.getString("bid_token"))
        assertEquals("bigo-app-2", token.getString("app_id"))
        // No consent for GDPR and LGPD; do-not-sell turns into a refused CCPA consent.
        val consents = token.getJSONObject("consents")
        assertEquals(listOf(false, false, false), listOf("GDPR", "LGPD", "CCPA").map(consents::getBoolean))
    }

    @Test
    fun blankSlotIdIsInvalidServerExtras() =
        assertLoadFails("interstitial-bigo-blank", CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS)
}
