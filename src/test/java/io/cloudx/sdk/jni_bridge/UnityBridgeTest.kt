/*
 * Exercises UnityBridge end to end against the BackendTest server. It covers initialization,
 * interstitial load and show with extra parameters, banner and MREC placement in the activity's
 * content view, and the arbiter's early answer for bad input. Every listener callback lands in one
 * Events log in arrival order, and tests index into it after waiting with awaitMain. The activity
 * is handed to UnityPlayer before each test and cleared after the bridge has destroyed every ad
 * unit the tests create.
 */
package io.cloudx.sdk.jni_bridge

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.BackendTest
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXSdkConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drives the SDK as a Unity game does: through [UnityBridge], with the activity from [UnityPlayer]. */
@RunWith(RobolectricTestRunner::class)
class UnityBridgeTest : BackendTest() {

    /** Records every listener callback as "event adUnitId". */
    private class Events : CloudXInitializationListener, CloudXAdViewListener, CloudXInterstitialListener,
        CloudXAdRevenueListener {
        /**
         * The list is synchronized because callbacks and the test thread both touch it; entries
         * keep arrival order, which the tests index into.
         */
        val lines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        override fun onInitialized(configuration: CloudXSdkConfiguration) { lines += "initialized" }
        override fun onInitializationFailed(cloudXError: CloudXError) { lines += "initFailed ${cloudXError.code}" }
        override fun onAdLoaded(cloudXAd: CloudXAd) { lines += "loaded ${cloudXAd.adUnitId}" }
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { lines += "loadFailed $adUnitId" }
        override fun onAdClicked(cloudXAd: CloudXAd) { lines += "clicked ${cloudXAd.adUnitId}" }
        override fun onAdExpanded(cloudXAd: CloudXAd) { lines += "expanded ${cloudXAd.adUnitId}" }
        override fun onAdCollapsed(cloudXAd: CloudXAd) { lines += "collapsed ${cloudXAd.adUnitId}" }
        override fun onAdDisplayed(cloudXAd: CloudXAd) { lines += "displayed ${cloudXAd.adUnitId}" }
        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { lines += "displayFailed ${cloudXAd.adUnitId}" }
        override fun onAdHidden(cloudXAd: CloudXAd) { lines += "hidden ${cloudXAd.adUnitId}" }
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) { lines += "revenue ${cloudXAd.adUnitId}" }
    }

    private val events = Events()
    private lateinit var activity: Activity

    @Before
    fun setUpUnity() {
        activity = appActivity()
        // Set before any bridge call, since the bridge works with the activity held by
        // UnityPlayer.
        UnityPlayer.currentActivity = activity
    }

    @After
    fun tearDownUnity() {
        // Destroys by the ad unit ids the tests use, then idles the main looper so the removals
        // have run before the activity reference is dropped.
        UnityBridge.destroyBanner("unity-banner")
        UnityBridge.destroyMrec("unity-mrec")
        UnityBridge.destroyAllInterstitials()
        shadowOf(Looper.getMainLooper()).idle()
        UnityPlayer.currentActivity = null
    }

    private fun initializeThroughBridge() {
        UnityBridge.initialize("unity-app-key", "unity-plugin-9.9.9", events)
        // The first entry is either initialized or initFailed, so later events start at index 1.
        awaitMain { events.lines.isNotEmpty() }
    }

    /**
     * The activity's content view, whose children are searched for the ad views.
     */
    private val content: ViewGroup get() = activity.findViewById<ViewGroup>(android.R.id.content)!!

    /**
     * Only CloudXAdView children count, listed in child order.
     */
    private fun adViews() = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<CloudXAdView>()

    @Test
    fun initializeReachesTheListenerAgainstTheBackend() {
        initializeThroughBridge()
        assertEquals(listOf("initialized"), events.lines)
        assertTrue(UnityBridge.isInitialized())
        // The app key travels as a bearer token on the config request, and the plugin string must
        // reach an events request within 10 s.
        assertEquals("Bearer unity-app-key", backend.requests("/config").single().authorization)
        assertNotNull(backend.await("/events", "unity-plugin-9.9.9", 10_000))
    }

    @Test
    fun interstitialLoadAndShowReachTheListener() {
        // Extra parameters set before the ad exists wait for it and reach its first auction; a
        // cleared key and malformed JSON don't.
        UnityBridge.setInterstitialExtraParameterJson("unity-interstitial", "unity_level", "{\"value\":{\"boss\":true}}")
        UnityBridge.setInterstitialExtraParameterJson("unity-interstitial", "unity_stale", "{\"value\":7}")
        UnityBridge.setInterstitialExtraParameterJson("unity-interstitial", "unity_stale", null)
        UnityBridge.setInterstitialExtraParameterJson("unity-interstitial", "unity_bad", "{oops")
        initializeThroughBridge()
        UnityBridge.loadInterstitial("unity-interstitial", events, events)
        // Entry 0 is initialized, so the next entry is the load outcome.
        awaitMain { events.lines.size > 1 }
        assertEquals("loaded unity-interstitial", events.lines[1])
        assertTrue(UnityBridge.isInterstitialReady("unity-interstitial"))
        // single() also asserts that exactly one auction was requested.
        val auction = backend.requests("/auction").single().body
        assertTrue(auction, auction.contains("unity_level") && auction.contains("boss"))
        assertFalse(auction, auction.contains("unity_stale") || auction.contains("unity_bad"))

        // The ad unit is served by the Vungle stand-in, whose show reports shown and closed.
        UnityBridge.showInterstitial("unity-interstitial", "level-end", null)
        awaitMain { events.lines.any { it.startsWith("hidden") } }
        // drop(2) skips the initialized and loaded entries. Only the first word of each remaining
        // entry is compared, which checks the order of the show callbacks.
        assertEquals(listOf("displayed", "revenue", "hidden"), events.lines.drop(2).map { it.substringBefore(' ') })
    }

    @Test
    fun bannerIsPlacedHiddenAtItsAnchorAndShownHiddenAndRemoved() {
        initializeThroughBridge()
        UnityBridge.createHorizontalBanner("unity-banner", "BottomCenter", events, events)
        awaitMain { adViews().isNotEmpty() }
        val banner = adViews().single()
        val params = banner.layoutParams as FrameLayout.LayoutParams
        // Sizes are in dp and scaled by density: at density 2, a 320x50 banner lays out as 640x100
        // px.
        val density = activity.resources.displayMetrics.density
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, params.gravity)
        assertEquals((320 * density).toInt() to (50 * density).toInt(), params.width to params.height)
        // A new banner starts GONE and appears only after showBanner.
        assertEquals(View.GONE, banner.visibility)

        UnityBridge.loadBanner("unity-banner")
        awaitMain { events.lines.size > 1 }
        assertEquals("loaded unity-banner", events.lines[1])

        UnityBridge.showBanner("unity-banner")
        awaitMain { banner.visibility == View.VISIBLE }
        UnityBridge.hideBanner("unity-banner")
        awaitMain { banner.visibility == View.GONE }

        // A second create for the same ad unit is refused while the first view lives.
        UnityBridge.createHorizontalBanner("unity-banner", "TopLeft", events, events)
        // Idling runs anything the second create queued, so the check below would see a second
        // view if one had been added.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<View>(banner), adViews())
        UnityBridge.destroyBanner("unity-banner")
        awaitMain { adViews().isEmpty() }
        // Destroy also detaches the view, so it no longer has a parent.
        assertTrue(banner.parent == null)
    }

    @Test
    fun verticalBannerIsTurnedAgainstItsEdgeAndMrecUsesItsOwnSize() {
        initializeThroughBridge()
        UnityBridge.createVerticalBanner("unity-banner", "Right", events, events)
        UnityBridge.createMrec("unity-mrec", "Centered", events, events)
        awaitMain { adViews().size == 2 }
        // Destructuring relies on child order: the banner, created first, is expected first.
        val (banner, mrec) = adViews()
        val density = activity.resources.displayMetrics.density
        assertEquals(Gravity.CENTER_VERTICAL or Gravity.RIGHT, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(90f, banner.rotation)
        // The view rotates about its centre, so at density 1 its 320 px length overhangs its 50 px
        // thickness by (320-50)/2 = 135 px on each side. Shifting it right by 135 puts the rotated
        // strip flush against the right edge.
        assertEquals(((320 * density).toInt() - (50 * density).toInt()) / 2f, banner.translationX)

        val mrecParams = mrec.layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.CENTER, mrecParams.gravity)
        // The MREC is centred and uses 300x250 dp instead of the banner size.
        assertEquals((300 * density).toInt() to (250 * density).toInt(), mrecParams.width to mrecParams.height)
        // Banner calls don't reach the MREC: each format keeps its own views.
        UnityBridge.showBanner("unity-mrec")
        shadowOf(Looper.getMainLooper()).idle()
        // The MREC stays GONE because showBanner found no banner under that id.
        assertEquals(View.GONE, mrec.visibility)
        UnityBridge.showMrec("unity-mrec")
        awaitMain { mrec.visibility == View.VISIBLE }
    }

    @Test
    fun arbiterWithoutValidBidsAnswersNoneWithoutAsking() {
        initializeThroughBridge()
        val results = mutableListOf<CloudXArbiterResult>()
        // Unparseable JSON and an empty array both answer NONE through the callback.
        UnityBridge.arbiter("not json") { results += it }
        UnityBridge.arbiter("[]") { results += it }
        awaitMain { results.size == 2 }
        assertEquals(listOf(CloudXArbiterPlatform.NONE, CloudXArbiterPlatform.NONE), results.map { it.platform })
        // Neither call sent an /arbiter request.
        assertTrue(backend.requests("/arbiter").isEmpty())
    }
}
