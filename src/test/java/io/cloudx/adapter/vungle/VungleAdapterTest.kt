/*
 * Checks the vungle adapter under NetworksOneTest. After initialization, VungleAds must be
 * initialized with GDPR and CCPA status both false. An interstitial must then load and show, and
 * the JSON bid token must carry the app id. A refused blank placement must fail with
 * ADAPTER_INVALID_CONFIGURATION.
 */
package io.cloudx.adapter.vungle

import com.vungle.ads.VungleAds
import com.vungle.ads.VunglePrivacySettings
import io.cloudx.adapter.NetworksOneTest
import io.cloudx.sdk.CloudXErrorCode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VungleAdapterTest : NetworksOneTest() {

    @Test
    fun initializesBidsLoadsAndShows() {
        initializeNetworks()
        assertTrue(VungleAds.isInitialized())
        assertEquals(false, VunglePrivacySettings.gdprStatus)
        assertEquals(false, VunglePrivacySettings.ccpaStatus)
        assertEquals("vungle", loadAndShow("interstitial-vungle").networkName)
        val token = JSONObject(bidderSignals("vungle")!!.getString("bid_token"))
        assertEquals("vungle-networks-one", token.getString("app_id"))
    }

    @Test
    fun refusedBlankPlacementIsAnInvalidConfiguration() {
        initializeNetworks()
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION, loadError("interstitial-vungle-blank")?.code)
    }
}
