/*
 * Tests the Nefta session two ways: through the running SDK, and through a CXNeftaService built by
 * hand with a controllable clock. The first test starts the process lifecycle and an activity,
 * then initializes. It waits until the service's state holds the nuid, then loads a no-fill
 * interstitial and reads the nefta block of the auction request. The second test moves its clock
 * forward between calls to startOrResumeSession and counts the /nefta requests, to show when a
 * session resumes and when it renews.
 */
package io.cloudx.sdk

import android.app.Activity
import androidx.lifecycle.startProcessLifecycle
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.nefta.CXNeftaApi
import io.cloudx.sdk.internal.nefta.CXNeftaRequestProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.nefta.CXNeftaStateRepository
import io.cloudx.sdk.internal.nefta.NeftaState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudXNeftaTest : BackendTest() {

    @Test
    fun theNeftaSessionNuidGoesWithTheNextBidRequest() {
        // The process lifecycle follows the app's activities; starting one starts the Nefta session.
        startProcessLifecycle(context)
        Robolectric.buildActivity(Activity::class.java).setup()
        assertNull(initialize())

        // The init request goes out with an empty nuid, so the "nuid-0" that appears in the state
        // must have come from the /nefta reply.
        awaitMain { CXSdk.instance.sdkContext?.neftaService?.state?.nuid == "nuid-0" }
        // single() also asserts that exactly one /nefta request was sent before the auction.
        val init = JSONObject(backend.requests("/nefta").single().body)
        assertEquals(0, init.getInt("session_id"))
        assertEquals("", init.getString("nuid"))

        CloudX.createInterstitial(context, "interstitial-nofill").load()
        awaitMain { backend.requests("/auction").isNotEmpty() }
        val nefta = JSONObject(backend.requests("/auction").first().body).getJSONObject("load").getJSONObject("nefta")
        assertEquals("nuid-0", nefta.getString("nuid"))
        assertEquals(0, nefta.getInt("session_id"))
        // The first ad load after the session started carries opportunity id 1, in session 0.
        assertEquals(1, nefta.getInt("ad_opportunity_id"))
    }

    @Test
    fun aSessionResumesWithinThirtyMinutesAndRenewsWithTheStoredNuidAfter() {
        // Time is in milliseconds. The clock lambda reads this var on each call, so every later
        // increment moves the service's time.
        var now = 1_000_000L
        val service = CXNeftaService(
            CXNeftaStateRepository(NeftaState.EMPTY, File(context.cacheDir, "nefta-state")),
            CXNeftaRequestProvider(context, "US"),
            CXNeftaApi(context, backend.baseUrl() + "/nefta"),
            appLifecycleEvents = emptyFlow(),
            clock = { now },
        )
        fun startOrResume() {
            // The session work runs on IO, and awaitMain polls until the job completes, so each
            // assertion sees a finished call.
            val job = CoroutineScope(Dispatchers.IO).launch { service.startOrResumeSession() }
            awaitMain { job.isCompleted }
        }
        startOrResume()
        assertEquals("nuid-0", service.state.nuid)
        now += 29 * 60_000L
        startOrResume()
        // At 29 minutes the session is still live, so the resume sends nothing and the count stays
        // at the init request.
        assertEquals(1, backend.requests("/nefta").size)
        // Thirty minutes after the last activity the session has expired.
        now += 30 * 60_000L
        startOrResume()
        val renewal = JSONObject(backend.requests("/nefta").last().body)
        // The renewal reuses the stored nuid and does not start from an empty one.
        assertEquals("nuid-0", renewal.getString("nuid"))
        // The session id goes up from 0 to 1, both in the request and in the service's state.
        assertEquals(1, renewal.getInt("session_id"))
        assertEquals(1, service.state.sessionId)
        service.cancel()
    }
}
