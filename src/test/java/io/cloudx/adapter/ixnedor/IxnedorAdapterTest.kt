/*
 * Runs the ixnedor rewarded format under NetworksTwoTest; the ad loads from the bid's markup, so
 * no bid token is sent. The test checks the listener order including the reward, and the privacy
 * values the network keeps in shared preferences. A bid without markup must fail with
 * ADAPTER_NO_FILL.
 */
package io.cloudx.adapter.ixnedor

import io.cloudx.adapter.NetworksTwoTest
import io.cloudx.sdk.CloudXErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IxnedorAdapterTest : NetworksTwoTest() {

    @Test
    fun rewardedLoadsFromMarkupAndShowsThroughTheSdk() {
        initializeNetworks()
        loadAndShow("rewarded-ixnedor", rewarded = true)
        assertEquals(listOf("loaded:ixnedor", "displayed", "rewarded:3 gems", "hidden"), events)
        // No bid token: the ad loads from the bid's markup.
        assertNull(bidderSignals("rewarded-ixnedor", "ixnedor"))
        val extras = context.getSharedPreferences("com.ixnedor.sdk.extras", 0)
        // Each default is the opposite of the expected value, so a key the adapter never wrote
        // fails the assertion.
        assertEquals(false, extras.getBoolean("consent_pas", true))
        assertEquals(true, extras.getBoolean("medCCPA", false))
    }

    @Test
    fun bidWithoutMarkupIsNoFill() =
        assertLoadFails("rewarded-ixnedor-blank", CloudXErrorCode.ADAPTER_NO_FILL, rewarded = true)
}
