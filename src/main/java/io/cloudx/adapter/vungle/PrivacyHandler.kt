package io.cloudx.adapter.vungle

import com.vungle.ads.VunglePrivacySettings

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val settings = params.settings

        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")

        // A null value means no manual choice was made, so Vungle's current GDPR status is left
        // unchanged.
        settings.manualHasUserConsent?.let { hasConsent ->
            // consentSource is passed as an empty string
            VunglePrivacySettings.setGDPRStatus(hasConsent, "")
        }

        // Null leaves the CCPA status untouched; true here means the user opted out of sale, hence
        // the negation.
        settings.manualIsDoNotSell?.let { isDoNotSell ->
            // If isDoNotSell is true, consent for CCPA is false (user opted out)
            VunglePrivacySettings.setCCPAStatus(!isDoNotSell)
        }
    }
}
