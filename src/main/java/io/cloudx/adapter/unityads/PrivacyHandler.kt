package io.cloudx.adapter.unityads

import com.unity3d.ads.metadata.MetaData

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

/**
 * Passes the manual privacy choices to Unity Ads through its MetaData; a null value means no
 * choice was made and leaves Unity's current value unchanged.
 */
internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val context = params.context
        val settings = params.settings

        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")

        // Each choice is committed in its own MetaData, so a null consent does not stop
        // do-not-sell from being written.
        settings.manualHasUserConsent?.let { hasConsent ->
            MetaData(context).apply {
                set("gdpr.consent", hasConsent)
                // Without commit the value set on MetaData is not applied.
                commit()
            }
        }

        // Unity's privacy consent means consent to sell, so do-not-sell is negated.
        settings.manualIsDoNotSell?.let { isDoNotSell ->
            MetaData(context).apply {
                set("privacy.consent", !isDoNotSell)
                commit()
            }
        }
    }
}
