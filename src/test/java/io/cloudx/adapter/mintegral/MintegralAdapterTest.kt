/*
 * Runs the mintegral adapter under NetworksTwoTest. An interstitial must load, display and hide in
 * order, and its base64 JSON bid token must carry the expected ad type. A blank bid token must
 * fail with ADAPTER_INTERNAL_ERROR.
 */
package io.cloudx.adapter.mintegral

import io.cloudx.adapter.NetworksTwoTest
import io.cloudx.sdk.CloudXErrorCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MintegralAdapterTest : NetworksTwoTest() {

    @Test
    fun interstitialLoadsAndShowsThroughTheSdk() {
        initializeNetworks()
        loadAndShow("interstitial-mintegral")
        assertEquals(listOf("loaded:mintegral", "displayed", "hidden"), events)
        // The buyer uid is asked for with Mintegral's interstitial ad type code.
        val token = base64Json(bidderSignals("interstitial-mintegral", "mintegral")!!.getString("bid_token"))
        assertEquals(287, token.getInt("ad_type"))
    }

    /**
     * assertLoadFails initializes with the networks-two privacy choices itself, so this test needs
     * no other setup.
     */
    @Test
    fun blankBidTokenIsAnInternalError() =
        assertLoadFails("interstitial-mintegral-blank", CloudXErrorCode.ADAPTER_INTERNAL_ERROR)
}
