package io.cloudx.adapter

import io.cloudx.sdk.BackendTest
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull

/**
 * Base of the ad-network tests: the app key `networks-one-app-key` names googleWaterfall, meta,
 * digitalTurbine, vungle, unityAds and inmobi as bidders; each network has the ad units
 * `interstitial-<network>` (a bid that loads) and `interstitial-<network>-blank` (a bid that the
 * network refuses).
 */
abstract class NetworksOneTest : BackendTest() {

    /** The interstitial's callbacks in order. */
    private class Events : CloudXInterstitialListener {
        /**
         * Callback names in the order they arrive, checked against the expected sequence.
         */
        val names = mutableListOf<String>()
        var loaded: CloudXAd? = null
        var loadError: CloudXError? = null
        override fun onAdLoaded(cloudXAd: CloudXAd) { names += "loaded"; loaded = cloudXAd }
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { names += "loadFailed"; loadError = cloudXError }
        override fun onAdClicked(cloudXAd: CloudXAd) { names += "clicked" }
        override fun onAdDisplayed(cloudXAd: CloudXAd) { names += "displayed" }
        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { names += "displayFailed" }
        override fun onAdHidden(cloudXAd: CloudXAd) { names += "hidden" }
    }

    @After
    fun clearPrivacy() {
        // Reset to null so that the choices do not carry over into the next test.
        CloudX.setHasUserConsent(null)
        CloudX.setDoNotSell(null)
    }

    /** Initializes the SDK with the user's choices "no consent" and "do not sell" set before. */
    fun initializeNetworks() {
        CloudX.setHasUserConsent(false)
        CloudX.setDoNotSell(true)
        // A null result means initialization reported no error.
        assertNull(initialize("networks-one-app-key"))
    }

    private fun load(adUnitId: String): Pair<CloudXInterstitialAd, Events> {
        val events = Events()
        val ad = CloudX.createInterstitial(context, adUnitId)
        // The listener is set before load() so that no callback is missed.
        ad.listener = events
        ad.load()
        // Waits for either outcome, so a failing load also ends the wait.
        awaitMain { events.loaded != null || events.loadError != null }
        return ad to events
    }

    /**
     * Loads the interstitial of [adUnitId] and shows it over an Activity until it closes; the app's
     * listener must see loaded, displayed and hidden. Returns the loaded ad.
     */
    fun loadAndShow(adUnitId: String): CloudXAd {
        val (ad, events) = load(adUnitId)
        // A failed load stops the test here rather than later at show.
        assertNull(events.loadError)
        val activity = appActivity()
        ad.show(activity, "networks-one", null)
        // Also stops on displayFailed, so the assertion below can report the whole event list.
        awaitMain { "hidden" in events.names || "displayFailed" in events.names }
        assertEquals(listOf("loaded", "displayed", "hidden"), events.names)
        // Not null: onAdLoaded set it, and "loaded" was asserted above.
        return events.loaded!!
    }

    /** The error that the app's listener gets for the interstitial of [adUnitId]. */
    fun loadError(adUnitId: String): CloudXError? = load(adUnitId).second.loadError

    /** The bid-request extras that the last auction request carried for [network], or null. */
    fun bidderSignals(network: String): JSONObject? =
        JSONObject(backend.requests("/auction").last().body)
            .getJSONObject("load").optJSONObject("bidderSignals")?.optJSONObject(network)
}
