package io.cloudx.sdk.internal.tracker.crash

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.EventType
import io.cloudx.sdk.internal.tracker.PayloadBuilder
import io.cloudx.sdk.internal.tracker.XorEncryption
import io.cloudx.sdk.internal.util.randomUUID

internal class CrashTracker(
    private val accountId: String,
    private val eventTracker: EventTracker,
    private val payloadBuilder: PayloadBuilder,
    private val prefs: SharedPreferences
) {
    companion object {
        private const val PREFS_NAME = "cloudx_crash_store"
        /**
         * Only one pending crash is kept: a later cacheCrash overwrites an unsent earlier one.
         */
        private const val KEY_PENDING_CRASH = "pending_crash_v2"

        /**
         * Factory method to create SharedPreferences-based crash tracker
         */
        fun create(
            context: Context,
            accountId: String,
            eventTracker: EventTracker,
            payloadBuilder: PayloadBuilder
        ): CrashTracker {
            // MODE_PRIVATE keeps the crash store readable only by this app.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return CrashTracker(
                accountId = accountId,
                eventTracker = eventTracker,
                payloadBuilder = payloadBuilder,
                prefs = prefs
            )
        }
    }

    /**
     * Caches crash data for later sending.
     * The payload is written synchronously so it is persisted before returning.
     * 
     * @param errorMessage The error/crash message
     * @param stackTrace The stack trace
     */
    fun cacheCrash(errorMessage: String, stackTrace: String) {
        // Each cached crash gets a fresh session id, not the id of the session that crashed.
        val sessionId = randomUUID()
        val crashPayload = payloadBuilder.buildCrashPayload(sessionId, errorMessage, stackTrace)
        // commit() blocks until written, because the process may die right after a crash; apply()
        // could lose the write.
        prefs.edit().putString(KEY_PENDING_CRASH, crashPayload).commit()
    }

    /**
     * Sends any pending crash that was previously cached.
     * This method checks for pending crash data and sends it via EventTracker.
     */
    fun sendPendingCrash() {
        // Returns without sending when nothing is cached, so calling this on every start is cheap
        // and sends at most one crash.
        val crashJson = prefs.getString(KEY_PENDING_CRASH, null) ?: return
        // The key is removed before sending, so a crash is reported at most once even if the send
        // later fails.
        prefs.edit().remove(KEY_PENDING_CRASH).apply()
        
        // Both values derive from accountId alone, so the same account always yields the same
        // secret and campaign id.
        val secret = XorEncryption.generateXorSecret(accountId)
        val cloudxCampaignId = XorEncryption.generateCampaignIdBase64(accountId)
        
        val encrypted = XorEncryption.encrypt(crashJson, secret)
        eventTracker.trackEventAsync(encryptedPayload = encrypted, campaignId = cloudxCampaignId, eventType = EventType.SDK_CRASH)
    }
}
