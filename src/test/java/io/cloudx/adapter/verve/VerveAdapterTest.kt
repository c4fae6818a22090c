/*
 * Runs the verve adapter under NetworksTwoTest. An interstitial loads and shows, and its signals
 * hold a base64 JSON token with the app token and privacy strings, next to the HyBid version.
 * Blank bid markup must fail with ADAPTER_BAD_REQUEST.
 */
package io.cloudx.adapter.verve

import io.cloudx.adapter.NetworksTwoTest
import io.cloudx.sdk.CloudXErrorCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VerveAdapterTest : NetworksTwoTest() {

    @Test
    fun interstitialLoadsAndShowsThroughTheSdk() {
        initializeNetworks()
        loadAndShow("interstitial-verve")
        assertEquals(listOf("loaded:verve", "displayed", "hidden"), events)
        val signals = bidderSignals("interstitial-verve", "verve")!!
        val token = base64Json(signals.getString("bid_token"))
        assertEquals("verve-app-token-2", token.getString("app_token"))
        assertEquals("0", token.getString("gdpr_consent"))
        assertEquals("1NYN", token.getString("us_privacy"))
        // sdk_version sits in the signals object itself, outside the token, and must match
        // whatever HyBid reports at run time.
        assertEquals(net.pubnative.lite.sdk.HyBid.getHyBidVersion(), signals.getString("sdk_version"))
    }

    @Test
    fun blankBidMarkupIsABadRequest() {
        // The auction request is sent before the load fails, so its signals can still be read for
        // the blank ad unit.
        assertLoadFails("interstitial-verve-blank", CloudXErrorCode.ADAPTER_BAD_REQUEST)
        // Whichever test initializes HyBid first, the privacy set before initialize is in its signal.
        val token = base64Json(bidderSignals("interstitial-verve-blank", "verve")!!.getString("bid_token"))
        assertEquals("0" to "1NYN", token.getString("gdpr_consent") to token.getString("us_privacy"))
    }
}
