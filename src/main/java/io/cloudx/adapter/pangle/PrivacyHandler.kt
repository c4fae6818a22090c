package io.cloudx.adapter.pangle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

/**
 * Forwards the manual consent and do-not-sell choices to Pangle; a null value leaves that setting
 * untouched.
 */
internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    /**
     * The setters hold no reference to params, so every call applies the current manual values
     * again and nothing is remembered between calls.
     */
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val settings = params.settings

        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")

        // An exception from the Pangle SDK is logged and not rethrown, so a privacy update never
        // stops the caller.
        try {
            // GDPR consent: 1 is consent, 0 is no consent.
            settings.manualHasUserConsent?.let { hasConsent ->
                PAGConfig.setGDPRConsent(if (hasConsent) 1 else 0)
            }

            // CCPA: 1 is do not sell, 0 is sell.
            settings.manualIsDoNotSell?.let { isDoNotSell ->
                PAGConfig.setDoNotSell(if (isDoNotSell) 1 else 0)
            }
        } catch (e: Exception) {
            // Both setters share one try block, so if setGDPRConsent throws, setDoNotSell is
            // skipped for that call.
            logger.e("Failed to update Pangle privacy settings", e)
        }
    }
}
