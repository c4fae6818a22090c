/*
 * Checks the unityAds adapter under NetworksOneTest. UnityAds must be initialized and an
 * interstitial must load and show. The JSON bid token must carry the game id, the INTERSTITIAL
 * format and the privacy MetaData values. A refused blank placement must fail with
 * ADAPTER_INVALID_CONFIGURATION.
 */
package io.cloudx.adapter.unityads

import com.unity3d.ads.UnityAds
import io.cloudx.adapter.NetworksOneTest
import io.cloudx.sdk.CloudXErrorCode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityAdsAdapterTest : NetworksOneTest() {

    @Test
    fun initializesBidsLoadsAndShows() {
        initializeNetworks()
        assertTrue(UnityAds.isInitialized())
        assertEquals("unityAds", loadAndShow("interstitial-unityads").networkName)
        val token = JSONObject(bidderSignals("unityAds")!!.getString("bid_token"))
        assertEquals("unity-networks-one", token.getString("game_id"))
        assertEquals("INTERSTITIAL", token.getString("ad_format"))
        // The privacy choices reach the token through the PrivacyHandler's MetaData.
        val metadata = token.getJSONObject("metadata")
        // The MetaData values come back as strings, so they are compared with the text false
        // rather than a boolean.
        assertEquals("false", metadata.getString("gdpr.consent"))
        assertEquals("false", metadata.getString("privacy.consent"))
    }

    @Test
    fun refusedBlankPlacementIsAnInvalidConfiguration() {
        initializeNetworks()
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION, loadError("interstitial-unityads-blank")?.code)
    }
}
