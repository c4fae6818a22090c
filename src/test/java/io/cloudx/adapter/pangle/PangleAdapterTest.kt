/*
 * Runs the pangle adapter under NetworksTwoTest. An interstitial loads and shows, and its plain
 * JSON bid token carries the app and adx ids along with the privacy choices. A blank placement id
 * must fail with ADAPTER_INVALID_CONFIGURATION.
 */
package io.cloudx.adapter.pangle

import io.cloudx.adapter.NetworksTwoTest
import io.cloudx.sdk.CloudXErrorCode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PangleAdapterTest : NetworksTwoTest() {

    @Test
    fun interstitialLoadsAndShowsThroughTheSdk() {
        initializeNetworks()
        loadAndShow("interstitial-pangle")
        assertEquals(listOf("loaded:pangle", "displayed", "hidden"), events)
        val token = JSONObject(bidderSignals("interstitial-pangle", "pangle")!!.getString("bid_token"))
        assertEquals("pangle-app-2", token.getString("app_id"))
        assertEquals("312", token.getString("adx_id"))
        // Here the refused consent appears as the integer 0 and do-not-sell as 1, rather than as
        // booleans.
        assertEquals(0, token.getInt("gdpr_consent"))
        assertEquals(1, token.getInt("do_not_sell"))
    }

    @Test
    fun blankPlacementIdIsInvalidConfiguration() =
        assertLoadFails("interstitial-pangle-blank", CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION)
}
