/*
 * Checks the digitalTurbine adapter under NetworksOneTest. After initialization, the test reads
 * the privacy values held by InneractiveAdManager, then loads and shows an interstitial. A refused
 * blank markup must fail with ADAPTER_NOT_INITIALIZED.
 */
package io.cloudx.adapter.digitalturbine

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import io.cloudx.adapter.NetworksOneTest
import io.cloudx.sdk.CloudXErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DigitalTurbineAdapterTest : NetworksOneTest() {

    /** A value that the PrivacyHandler gave the stand-in (which has no getters for them). */
    private fun dtSetting(name: String): Any? =
        InneractiveAdManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)

    @Test
    fun initializesLoadsAndShows() {
        initializeNetworks()
        assertTrue(InneractiveAdManager.wasInitialized())
        // dtSetting reads each field by name through reflection, and passing null to Field.get
        // works only because these fields are static. A renamed field makes getDeclaredField throw
        // NoSuchFieldException.
        assertEquals("1YY-", dtSetting("usPrivacyString"))
        assertEquals(false, dtSetting("gdprConsent"))
        assertEquals("digitalTurbine", loadAndShow("interstitial-digitalturbine").networkName)
        // The adapter has no BidRequestExtrasProvider.
        assertNull(bidderSignals("digitalTurbine"))
    }

    @Test
    fun refusedBlankMarkupIsReportedAsNotInitialized() {
        initializeNetworks()
        assertEquals(CloudXErrorCode.ADAPTER_NOT_INITIALIZED, loadError("interstitial-digitalturbine-blank")?.code)
    }
}
