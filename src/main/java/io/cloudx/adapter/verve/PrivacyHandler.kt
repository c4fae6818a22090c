/*
 * Records the latest privacy params and writes consent and US privacy strings into HyBid's user
 * data manager when that manager exists. Before HyBid is initialized the manager may be absent, so
 * the stored params let Initializer apply them afterwards.
 */
package io.cloudx.adapter.verve

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

import net.pubnative.lite.sdk.HyBid

object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    /** The last settings pushed; [Initializer] applies them again once HyBid is initialized. */
    @Volatile
    internal var lastParams: CloudXAdapterPrivacyParams? = null

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        // Stored first, even when nothing below can be applied yet.
        lastParams = params
        val settings = params.settings
        val logger = params.logger
        val userDataManager = HyBid.getUserDataManager()
        val hasUserConsent = settings.manualHasUserConsent
        if (hasUserConsent != null && userDataManager != null) {
            val existingConsent = userDataManager.getIABGDPRConsentString()
            // Without consent, "0" is always written; with consent, "1" is written only over an
            // empty or "0" value, so an existing full consent string is kept.
            when {
                !hasUserConsent -> userDataManager.setIABGDPRConsentString("0")
                existingConsent.isNullOrEmpty() || existingConsent == "0" ->
                    userDataManager.setIABGDPRConsentString("1")
            }
        }
        // Only set the US privacy string (opted out of sale) when none is present yet
        if (userDataManager != null
            && userDataManager.getIABUSPrivacyString().isNullOrEmpty()
            && settings.manualIsDoNotSell == true
        ) {
            userDataManager.setIABUSPrivacyString("1NYN")
        }
        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")
    }
}
