/*
 * Checks the inmobi adapter under NetworksOneTest. After initialization, InMobiSdk must be
 * initialized with do-not-sell set, and the auction request must carry a JSON bid token with the
 * account id and GDPR consent marked unavailable. A refused empty markup must fail with
 * ADAPTER_INTERNAL_ERROR.
 */
package io.cloudx.adapter.inmobi

import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import io.cloudx.adapter.NetworksOneTest
import io.cloudx.sdk.CloudXErrorCode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InMobiAdapterTest : NetworksOneTest() {

    @Test
    fun initializesBidsLoadsAndShows() {
        initializeNetworks()
        assertTrue(InMobiSdk.isSDKInitialized())
        assertEquals(true, InMobiPrivacyCompliance.doNotSell)
        assertEquals("inmobi", loadAndShow("interstitial-inmobi").networkName)
        val token = JSONObject(bidderSignals("inmobi")!!.getString("bid_token"))
        assertEquals("inmobi-networks-one", token.getString("account_id"))
        assertEquals(false, token.getJSONObject("gdpr").getBoolean("gdpr_consent_available"))
    }

    @Test
    fun refusedEmptyMarkupIsAnInternalError() {
        initializeNetworks()
        assertEquals(CloudXErrorCode.ADAPTER_INTERNAL_ERROR, loadError("interstitial-inmobi-blank")?.code)
    }
}
