package io.cloudx.adapter

import io.cloudx.sdk.BackendTest
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull

/**
 * Base of the ad-network tests: the app key `networks-two-app-key` names moloco, bigo, verve,
 * pangle, mintegral and ixnedor as bidders; each network has the ad unit `interstitial-<network>`
 * (`rewarded-ixnedor` for ixnedor) with a bid that loads, and the same id with `-blank` whose bid
 * the network refuses.
 */
abstract class NetworksTwoTest : BackendTest() {

    /** The app listener's callbacks, in order, as "name" or "name:detail". */
    val events = mutableListOf<String>()

    /**
     * Set only by onAdLoadFailed and stays null after a successful load. JUnit makes a new
     * instance for each test, so this and events start empty.
     */
    var loadError: CloudXError? = null

    /**
     * One object serves both formats, so rewarded and interstitial loads write into the same
     * events list.
     */
    private val listener = object : CloudXRewardedListener, CloudXInterstitialListener {
        // The network name shows which adapter's bid was loaded.
        override fun onAdLoaded(cloudXAd: CloudXAd) { events += "loaded:${cloudXAd.networkName}" }
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
            loadError = cloudXError
            events += "loadFailed"
        }
        override fun onAdClicked(cloudXAd: CloudXAd) { events += "clicked" }
        override fun onAdDisplayed(cloudXAd: CloudXAd) { events += "displayed" }
        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { events += "displayFailed:${cloudXError.code}" }
        override fun onAdHidden(cloudXAd: CloudXAd) { events += "hidden" }
        // A missing reward is recorded as "rewarded:null null".
        override fun onUserRewarded(cloudXAd: CloudXAd?, reward: CloudXReward?) { events += "rewarded:${reward?.amount} ${reward?.label}" }
    }

    /** Initializes with the app's privacy choices set first: no consent, do not sell. */
    fun initializeNetworks() {
        // Set before initialize so each network starts with these choices. The tests read them
        // back from the bid tokens and the networks' own settings.
        CloudX.setHasUserConsent(false)
        CloudX.setDoNotSell(true)
        assertNull(initialize("networks-two-app-key"))
    }

    @After
    fun clearPrivacy() {
        // CloudX holds these choices for the whole process, so they go back to unset to keep them
        // out of later tests.
        CloudX.setHasUserConsent(null)
        CloudX.setDoNotSell(null)
    }

    /** Loads [adUnitId], whose bid the network refuses, and checks the code the adapter chose. */
    fun assertLoadFails(adUnitId: String, code: CloudXErrorCode, rewarded: Boolean = false) {
        initializeNetworks()
        load(adUnitId, rewarded)
        // Exactly one event means no loaded callback came along with the failure.
        assertEquals(listOf("loadFailed"), events)
        // If the code differs, the failure message shows the whole error.
        assertEquals(loadError.toString(), code, loadError?.code)
    }

    /** Creates the format's ad for [adUnitId] and loads it; returns it once loading ended. */
    fun load(adUnitId: String, rewarded: Boolean = false): CloudXFullscreenAd<*> {
        val activity = appActivity()
        val ad = if (rewarded) CloudX.createRewarded(activity, adUnitId).also { it.listener = listener }
        else CloudX.createInterstitial(activity, adUnitId).also { it.listener = listener }
        ad.load()
        // Either outcome ends the wait. A load that reports neither fails in awaitMain after 20 s.
        awaitMain { events.any { it.startsWith("loaded") || it == "loadFailed" } }
        return ad
    }

    /** Loads and shows the ad for [adUnitId] until the app hears it hidden. */
    fun loadAndShow(adUnitId: String, rewarded: Boolean = false) {
        val ad = load(adUnitId, rewarded)
        check(ad.isAdReady()) { "not ready: $events" }
        ad.show(appActivity(), "level-2", null)
        // A display failure also ends the wait, so callers check events to tell the two apart.
        awaitMain { "hidden" in events || events.any { it.startsWith("displayFailed") } }
    }

    /** The signals collected for [network] in the bid request that the stand-in received for [adUnitId]. */
    fun bidderSignals(adUnitId: String, network: String): JSONObject? =
        backend.requests("/auction").map { JSONObject(it.body).getJSONObject("load") }
            .lastOrNull { it.getString("adUnitId") == adUnitId }
            ?.optJSONObject("bidderSignals")?.optJSONObject(network)

    /** The JSON of a token that is base64 of JSON. */
    fun base64Json(token: String): JSONObject =
        JSONObject(String(android.util.Base64.decode(token, android.util.Base64.NO_WRAP)))
}
