package io.cloudx.sdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import io.cloudx.example.BrowserWebMessages
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** VAST video bids through the SDK's renderer, with media and trackers on the stand-in's https listener. */
@RunWith(RobolectricTestRunner::class)
class CloudXVastTest : BackendTest() {

    private val events = mutableListOf<String>()

    /**
     * One object serves both rewarded and interstitial ads, so every test shares this event log.
     */
    private val listener = object : CloudXRewardedListener, CloudXInterstitialListener {
        override fun onAdLoaded(cloudXAd: CloudXAd) { events += "loaded ${cloudXAd.revenue}" }
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { events += "failed ${cloudXError.code.name}" }
        override fun onAdClicked(cloudXAd: CloudXAd) { events += "clicked" }
        override fun onAdDisplayed(cloudXAd: CloudXAd) { events += "displayed" }
        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { events += "displayFailed ${cloudXError.code.name}" }
        override fun onAdHidden(cloudXAd: CloudXAd) { events += "hidden" }
        override fun onUserRewarded(cloudXAd: CloudXAd?, reward: CloudXReward?) { events += "rewarded ${reward?.amount} ${reward?.label}" }
    }

    /** Plays the video harness page's part: the player's events through the VAST bridge. */
    private fun player(event: String, extra: String = "") =
        BrowserWebMessages.post("CloudXVASTBridge", """{"event":"$event"$extra}""")

    /**
     * Passes once any request under the path prefix has reached the backend.
     */
    private fun awaitHit(pathPrefix: String) = awaitMain { backend.requests(pathPrefix).isNotEmpty() }

    /**
     * Depth-first search of the view tree for the first WebView, or null when there is none.
     */
    private fun View.webView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    @Test
    fun rewardedVideoLoadsPlaysRewardsAndCloses() {
        // Initialization must succeed; a returned error fails here.
        assertEquals(null, initialize("vast-app-key"))
        val ad = CloudX.createRewarded(context, "vast-rewarded").also { it.listener = listener }
        ad.load()
        awaitMain { events.isNotEmpty() }
        assertEquals(listOf("loaded 4.0"), events)
        // The media file is fetched during load, before any show.
        assertTrue(backend.requests("/media/rewarded.mp4").isNotEmpty())

        val app = appActivity()
        ad.show(app, null, null)
        val adActivity = startNextActivity(app)
        awaitMain { "displayed" in events }
        // Robolectric leaves the WebView with a zero frame: give it its measured size and draw, as a
        // device does, then let the visibility check (on the looper's clock) see it on screen.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        val web = adActivity.window.decorView.webView()!!
        web.right = web.measuredWidth
        web.bottom = web.measuredHeight
        web.viewTreeObserver.dispatchOnPreDraw()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // A 3-second video. The six updates below report 0.5, 1.0 … 3.0 s, ending at the full
        // length.
        player("durationchange", ""","duration":3""")
        player("playing")
        // Two seconds of progress on screen qualify the impression.
        for (t in 1..6) player("timeupdate", ""","currentTime":${t / 2.0},"duration":3""")
        player("ended")
        awaitHit("/vast/impression")
        awaitHit("/vast/complete")
        // The user closes the ad once its close control shows.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        // Back acts as the user's close, which leads to hidden.
        adActivity.onBackPressed()
        awaitMain { "hidden" in events }
        // The reward, 3 gems, arrives between displayed and hidden, and the order is asserted.
        assertEquals(listOf("loaded 4.0", "displayed", "rewarded 3 gems", "hidden"), events)
        assertTrue(adActivity.isFinishing)
        assertFalse(ad.isAdReady())
    }

    @Test
    fun cachedMediaOutlivesItsLeasesAndGoesOnlyWhenADeleteIsAsked() {
        val cache = VastMediaCache(File(context.cacheDir, VastMediaCache.CACHE_DIR_NAME))
        val file = cache.fileFor("https://media.example/ad.mp4", "mp4").apply { writeText("media") }
        // Closing a lease with no delete pending leaves the file in place.
        cache.acquire(file)!!.close()
        assertTrue(file.exists())
        // A delete asked while a player holds the file waits for the player's release.
        val lease = cache.acquire(file)!!
        // A delete asked while leased only marks the file; the lease's close then removes it.
        cache.delete(file)
        assertTrue(file.exists())
        lease.close()
        assertFalse(file.exists())
    }

    @Test
    fun plainHttpMediaEndsInLoadFailed() {
        initialize("vast-app-key")
        CloudX.createInterstitial(context, "vast-http-media").also { it.listener = listener }.load()
        awaitMain { events.isNotEmpty() }
        // Refused media ends the load as ADAPTER_INTERNAL_ERROR.
        assertEquals(listOf("failed ADAPTER_INTERNAL_ERROR"), events)
        // The renderer refuses the stand-in's plain http URL without fetching it.
        assertTrue(backend.requests("/media/").isEmpty())
    }

    @Test
    fun loadThatOutlastsTheAdUnitsTimeoutFails() {
        initialize("vast-app-key")
        CloudX.createInterstitial(context, "vast-slow").also { it.listener = listener }.load()
        // The stand-in withholds the media; the main looper's clock passes the ad unit's 1500 ms.
        awaitHit("/slow/")
        // 1,600 ms passes the 1,500 ms timeout by 100 ms. Only the main looper's clock advances.
        ShadowLooper.idleMainLooper(1_600, TimeUnit.MILLISECONDS)
        awaitMain { events.isNotEmpty() }
        assertEquals(listOf("failed ADAPTER_LOAD_TIMEOUT"), events)
    }
}
