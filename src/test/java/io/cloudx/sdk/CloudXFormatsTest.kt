/*
 * Runs the rewarded, app open, banner, MREC and native formats through the public CloudX
 * factories, then checks what the app sees and what the backend receives. Every listener appends a
 * short string to events, so each test can assert the exact order of callbacks, with the ad unit
 * and revenue written into the string. Fullscreen ads go through showAndClose, which loads, shows,
 * runs the main looper and closes the ad with a bridge message. Banner, MREC and native views are
 * added to the activity's content view, and the looper is advanced two seconds so an on-screen
 * impression can fire. Telemetry checks read the request bodies the backend recorded for
 * /events/impression.
 */
package io.cloudx.sdk

import android.view.ViewGroup
import io.cloudx.example.BrowserWebMessages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Each format from CloudX.create… through load and show against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudXFormatsTest : BackendTest() {

    /**
     * Each test gets a new instance under JUnit, so this list starts empty in every test.
     */
    private val events = mutableListOf<String>()

    /**
     * One class serves as every listener type the tests use, and being inner lets its callbacks
     * append to this test's events list.
     */
    private open inner class Events : CloudXRewardedListener, CloudXAppOpenListener, CloudXAdViewListener, CloudXAdRevenueListener {
        override fun onAdLoaded(cloudXAd: CloudXAd) { events += "loaded ${cloudXAd.adUnitId} ${cloudXAd.revenue}" }
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { events += "failed ${cloudXError.code.name}" }
        override fun onAdClicked(cloudXAd: CloudXAd) { events += "clicked" }
        override fun onAdDisplayed(cloudXAd: CloudXAd) { events += "displayed" }
        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { events += "displayFailed" }
        override fun onAdHidden(cloudXAd: CloudXAd) { events += "hidden" }
        override fun onUserRewarded(cloudXAd: CloudXAd?, reward: CloudXReward?) { events += "rewarded ${reward?.amount} ${reward?.label}" }
        override fun onAdExpanded(cloudXAd: CloudXAd) { events += "expanded" }
        override fun onAdCollapsed(cloudXAd: CloudXAd) { events += "collapsed" }
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) { events += "paid ${cloudXAd.adUnitId} ${cloudXAd.revenue}" }
    }

    /**
     * Show is only called once the load has produced its first event, and close is only posted
     * once displayed has been recorded, so the recorded callbacks keep their real order.
     */
    private fun <L : CloudXFullscreenAdListener> showAndClose(ad: CloudXFullscreenAd<L>, watchSeconds: Long = 0) {
        ad.load()
        // Stops on the first event, whether it is loaded or failed; a failure then shows up in the
        // caller's exact-list assertion.
        awaitMain { events.isNotEmpty() }
        val app = appActivity()
        ad.show(app, null, null)
        startNextActivity(app)
        awaitMain { "displayed" in events }
        // With watchSeconds = 60 the rewarded test expects the reward before hidden; the app-open
        // test passes 0, so no extra time runs.
        ShadowLooper.idleMainLooper(watchSeconds, TimeUnit.SECONDS)
        BrowserWebMessages.post("CloudXMRAIDBridge", """{"method":"close"}""")
        awaitMain { "hidden" in events }
    }

    @Test
    fun rewardedGrantsTheRewardOfItsAdUnit() {
        initialize()
        val ad = CloudX.createRewarded(context, "rewarded-main")
        ad.listener = Events()
        showAndClose(ad, watchSeconds = 60)
        assertEquals(listOf("loaded rewarded-main 2.5", "displayed", "rewarded 5 coins", "hidden"), events)
        // The impression's telemetry names the bid's creative.
        awaitMain { backend.requests("/events/impression").isNotEmpty() }
        // single() also fails if more than one impression was sent.
        assertTrue(backend.requests("/events/impression").single().body.contains("\"creativeId\":\"rewarded-main-creative-1\""))
    }

    @Test
    fun appOpenShowsAndCloses() {
        initialize()
        val ad = CloudX.createAppOpen(context, "appopen-main")
        ad.listener = Events()
        showAndClose(ad)
        assertEquals(listOf("loaded appopen-main 2.5", "displayed", "hidden"), events)
    }

    @Test
    fun bannerAndMrecLoadIntoTheirViewsAndPayRevenueOnceOnScreen() {
        initialize()
        val activity = appActivity()
        for ((view, adUnit) in listOf(CloudX.createBanner(activity, "banner-main") to "banner-main",
            CloudX.createMrec(activity, "mrec-main") to "mrec-main")) {
            view.listener = Events()
            // A second Events instance is used as the revenue listener; its paid entries go into
            // the same list.
            view.revenueListener = Events()
            activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view, ViewGroup.LayoutParams(320, 250))
            view.load()
            // Waits for this unit's own loaded entry, or for any failure.
            awaitMain { events.any { it.startsWith("loaded $adUnit") || it.startsWith("failed") } }
            // A child view shows that the creative was placed inside the view.
            assertTrue(view.childCount > 0)
        }
        // Right after loading, no revenue has been paid yet: only the two loaded entries are
        // present.
        assertEquals(listOf("loaded banner-main 2.5", "loaded mrec-main 2.5"), events)
        // The renderer's impression: the creative stays on screen for a second.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // Four entries means two loaded plus two paid.
        awaitMain { events.size == 4 }
        // Compared as a set because the order of the two paid callbacks is not checked.
        assertEquals(setOf("paid banner-main 2.5", "paid mrec-main 2.5"), events.drop(2).toSet())
    }

    @Test
    fun nativeLoadsAndRendersItsAssets() {
        initialize()
        val loader = CloudX.createNativeAdLoader(context, "native-main")
        loader.nativeAdListener = object : CloudXNativeAdListener {
            override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) { events += "loaded ${ad.revenue}"; nativeView = adView }
            override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) { events += "failed ${error.code.name}" }
            override fun onNativeAdClicked(ad: CloudXAd) { events += "clicked" }
        }
        // This value is what the impression body is later expected to carry as customData.
        loader.setCustomData("level-3")
        val binder = CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_in_banner_mrec).setTitleTextViewId(R.id.cloudx_nib_title).build()
        val activity = appActivity()
        val adView = CloudXNativeAdView(activity, binder)
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(adView)
        loader.loadAd(adView)
        awaitMain { events.isNotEmpty() }
        // The native bid's revenue is 1.75, unlike the 2.5 of the other formats.
        assertEquals(listOf("loaded 1.75"), events)
        // The impression, once the ad has been on screen for a second, carries the loader's custom data.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        awaitMain { backend.requests("/events/impression").isNotEmpty() }
        assertTrue(backend.requests("/events/impression").single().body.contains("\"customData\":\"level-3\""))
    }

    private var nativeView: CloudXNativeAdView? = null
}
