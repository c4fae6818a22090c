package io.cloudx.sdk

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudXPrivacyKeyValuesTest : BackendTest() {

    /** Loads the no-fill ad unit of extras-app-key and returns the bid request the backend got. */
    private fun loadAndAwaitBidRequest(): String {
        // Counting earlier requests lets the wait end only on the one this load sends, which
        // last() then returns.
        val sent = backend.requests("/auction").size
        CloudX.createInterstitial(context, "extras-nofill").load()
        awaitMain { backend.requests("/auction").size > sent }
        return backend.requests("/auction").last().body
    }

    /**
     * Robolectric gives each test a new Application, while the IAB providers are process-wide
     * singletons made with the first one's preferences: drop them so they read this test's.
     */
    private fun forgetIabProviders() {
        for (provider in listOf("TCFProvider", "USPrivacyProvider", "GPPProvider")) {
            // The provider and field names must match the SDK's classes, or Class.forName and
            // getDeclaredField throw here.
            val singleton = Class.forName("io.cloudx.sdk.internal.privacy.$provider\$Companion")
                .getDeclaredField("singleton").apply { isAccessible = true }.get(null)
            // With instance cleared, the next use builds a provider from this test's preferences.
            singleton.javaClass.getDeclaredField("instance").apply { isAccessible = true }.set(singleton, null)
        }
    }

    @Test
    fun privacyAndKeyValuesReachTheBackend() {
        // Must run before initialize, which reads the IAB values through these providers.
        forgetIabProviders()
        // What a CMP writes into the app's IAB preferences.
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE).edit()
            .putInt("IABTCF_gdprApplies", 1)
            .putString("IABTCF_TCString", "TC-STRING")
            .putString("IABUSPrivacy_String", "1YYN")
            .putString("IABGPP_HDR_GppString", "DBABMA~TC-STRING")
            .putString("IABGPP_GppSID", "2")
            .commit()
        // These manual choices are what the bid token's signals reflect further down.
        CloudX.setHasUserConsent(true)
        CloudX.setDoNotSell(true)
        assertNull(initialize("extras-app-key"))

        val privacy = JSONObject(backend.requests("/config").single().body).getJSONObject("privacy")
        assertTrue(privacy.getBoolean("gdprApplies"))
        assertEquals("TC-STRING", privacy.getString("tcString"))
        assertEquals("1YYN", privacy.getString("usPrivacy"))
        assertEquals("DBABMA~TC-STRING", privacy.getString("gpp"))
        // The stored GppSID string "2" is sent as a number array.
        assertEquals(2, privacy.getJSONArray("gppSid").getInt(0))

        CloudX.setHashedUserId("hashed-user")
        CloudX.setUserKeyValue("age", "30")
        CloudX.setAppKeyValue("level", "7")
        val body = loadAndAwaitBidRequest()
        val session = JSONObject(body).getJSONObject("session")
        assertEquals("hashed-user", session.getJSONObject("user").getString("hashedUserId"))
        assertEquals("30", session.getJSONObject("user").getJSONObject("keyValues").getString("age"))
        assertEquals("7", session.getJSONObject("appKeyValues").getString("level"))
        // The manual choices went to Unity Ads through its PrivacyHandler, and come back in its bid token.
        val signals = body.replace("\\", "")
        assertTrue(signals, signals.contains("\"gdpr.consent\":\"true\""))
        // Do-not-sell set to true appears as privacy.consent false.
        assertTrue(signals, signals.contains("\"privacy.consent\":\"false\""))

        CloudX.clearAllKeyValues()
        val cleared = JSONObject(loadAndAwaitBidRequest()).getJSONObject("session")
        // After clearing, the user and appKeyValues objects are left out entirely, not sent empty.
        assertFalse(cleared.has("user"))
        assertFalse(cleared.has("appKeyValues"))
    }
}
