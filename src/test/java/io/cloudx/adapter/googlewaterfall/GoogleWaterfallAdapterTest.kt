/*
 * Runs the googleWaterfall adapter under NetworksOneTest, with the application id meta-data added
 * to the app's package info before each test. It expects an interstitial to load and show with no
 * bidder signals, and an unprovisioned ad unit to fail with ADAPTER_INVALID_SERVER_EXTRAS.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import io.cloudx.adapter.NetworksOneTest
import io.cloudx.sdk.CloudXErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleWaterfallAdapterTest : NetworksOneTest() {

    /** The app's manifest meta-data that the Initializer requires. */
    @Before
    fun addApplicationId() {
        // Robolectric's mutable package info backs what the app's PackageManager reports.
        // Replacing its metaData Bundle in @Before makes the value visible to any later read,
        // including during initializeNetworks.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!
            .metaData = Bundle().apply { putString("com.google.android.gms.ads.APPLICATION_ID", "ca-app-pub-0000~0000") }
    }

    @Test
    fun initializesPreloadsAndShows() {
        initializeNetworks()
        assertEquals("googleWaterfall", loadAndShow("interstitial-google").networkName)
        assertNull(bidderSignals("googleWaterfall"))
    }

    @Test
    fun bidForAnUnprovisionedAdUnitIsInvalidServerExtras() {
        initializeNetworks()
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, loadError("interstitial-google-blank")?.code)
    }
}
