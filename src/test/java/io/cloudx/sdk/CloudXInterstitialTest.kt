/*
 * Drives CloudX interstitials against the local backend, with a listener that records each
 * callback as a string and the loaded one with its revenue. The cases are: a full load, show and
 * MRAID close; no fill; a waterfall falling to its next rank; a destroyed ad; and a show before
 * any load.
 */
package io.cloudx.sdk

import io.cloudx.example.BrowserWebMessages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CloudXInterstitialTest : BackendTest() {

    private val events = mutableListOf<String>()

    private val listener = object : CloudXInterstitialListener {
        // Recording the revenue shows which bid loaded, such as 2.5 for interstitial-main and 1.5
        // for the waterfall's next rank.
        override fun onAdLoaded(cloudXAd: CloudXAd) { events += "loaded ${cloudXAd.revenue}" }
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { events += "failed ${cloudXError.code.name}" }
        override fun onAdClicked(cloudXAd: CloudXAd) { events += "clicked" }
        override fun onAdDisplayed(cloudXAd: CloudXAd) { events += "displayed" }
        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { events += "displayFailed ${cloudXError.code.name}" }
        override fun onAdHidden(cloudXAd: CloudXAd) { events += "hidden" }
    }

    /**
     * The ad is created from the application context; an activity is only passed later, to show.
     */
    private fun create(adUnitId: String) = CloudX.createInterstitial(context, adUnitId).also { it.listener = listener }

    @Test
    fun loadsShowsAndCloses() {
        initialize()
        val ad = create("interstitial-main")
        ad.load()
        awaitMain { events.isNotEmpty() }
        assertEquals(listOf("loaded 2.5"), events)
        assertTrue(ad.isAdReady())
        assertTrue(backend.requests("/auction").single().body.contains("\"adUnitId\":\"interstitial-main\""))

        val app = appActivity()
        ad.show(app, null, null)
        // Robolectric does not start activities by itself, so startNextActivity creates and
        // resumes the one the SDK launched from app.
        val adActivity = startNextActivity(app)
        awaitMain { "displayed" in events }
        // The creative's script calls mraid.close().
        BrowserWebMessages.post("CloudXMRAIDBridge", """{"method":"close"}""")
        awaitMain { "hidden" in events }
        // Closing finishes the ad activity, and a shown ad no longer reports ready.
        assertTrue(adActivity.isFinishing)
        assertFalse(ad.isAdReady())
    }

    @Test
    fun noBidsEndInLoadFailed() {
        initialize()
        create("interstitial-nofill").load()
        awaitMain { events.isNotEmpty() }
        assertEquals(listOf("failed NO_FILL"), events)
    }

    @Test
    fun waterfallFallsToTheNextRankWhenTheFirstFails() {
        initialize()
        create("interstitial-waterfall").load()
        awaitMain { events.isNotEmpty() }
        // 1.5 is the revenue of the bid that loaded after the first rank failed.
        assertEquals(listOf("loaded 1.5"), events)
    }

    @Test
    fun destroyedAdNeitherLoadsNorShows() {
        initialize()
        val ad = create("interstitial-main")
        ad.destroy()
        ad.load()
        ad.show(appActivity(), null, null)
        // Idling the main looper runs anything load or show posted, so an empty /auction log means
        // the destroyed ad sent no request.
        ShadowLooper.idleMainLooper()
        assertTrue(backend.requests("/auction").isEmpty())
        assertFalse(ad.isAdReady())
    }

    @Test
    fun showBeforeLoadFailsToDisplay() {
        initialize()
        val ad = create("interstitial-main")
        ad.show(appActivity(), null, null)
        awaitMain { events.isNotEmpty() }
        // A show with nothing loaded reports only displayFailed with AD_NOT_READY.
        assertEquals(listOf("displayFailed AD_NOT_READY"), events)
    }
}
