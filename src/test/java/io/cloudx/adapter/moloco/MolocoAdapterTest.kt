/*
 * Runs the moloco adapter under NetworksTwoTest. An interstitial must load, display and hide in
 * order. Its bid token, base64 of JSON, must carry the app key and the privacy choices. Empty bid
 * markup must fail with ADAPTER_INVALID_LOAD_STATE.
 */
package io.cloudx.adapter.moloco

import io.cloudx.adapter.NetworksTwoTest
import io.cloudx.sdk.CloudXErrorCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MolocoAdapterTest : NetworksTwoTest() {

    @Test
    fun interstitialLoadsAndShowsThroughTheSdk() {
        initializeNetworks()
        loadAndShow("interstitial-moloco")
        assertEquals(listOf("loaded:moloco", "displayed", "hidden"), events)
        // The token is built after init from the app key and the privacy the handler passed on.
        val token = base64Json(bidderSignals("interstitial-moloco", "moloco")!!.getString("bid_token"))
        assertEquals("moloco-app-key-2", token.getString("app_key"))
        // initializeNetworks set no consent and do-not-sell, which appear in the token as consent
        // false and do_not_sell true.
        assertEquals(false, token.getBoolean("consent"))
        assertEquals(true, token.getBoolean("do_not_sell"))
    }

    @Test
    fun emptyBidMarkupIsABidParseError() =
        assertLoadFails("interstitial-moloco-blank", CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE)
}
