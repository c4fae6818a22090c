/*
 * Forwards CloudX privacy settings to the Bigo SDK. A known consent value is applied to both GDPR
 * and LGPD, and a known do-not-sell value is inverted into the CCPA consent flag. A null setting
 * leaves the SDK's current value untouched.
 */
package io.cloudx.adapter.bigo

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.ConsentOptions

object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val context = params.context
        val settings = params.settings
        logger.d(
            "updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, " +
                "isDoNotSell=${settings.isDoNotSell})",
        )

        // Any exception from these SDK calls is logged and swallowed, so a failure in one call
        // skips the later ones and never reaches the caller.
        try {
            val manualHasUserConsent = settings.manualHasUserConsent
            // Example: true sets consent to true for both GDPR and LGPD, while null makes neither
            // call.
            if (manualHasUserConsent != null) {
                BigoAdSdk.setUserConsent(context, ConsentOptions.GDPR, manualHasUserConsent)
                BigoAdSdk.setUserConsent(context, ConsentOptions.LGPD, manualHasUserConsent)
            }

            val isDoNotSell = settings.isDoNotSell
            if (isDoNotSell != null) {
                // CCPA semantics are inverted relative to Bigo's user-consent flag:
                // isDoNotSell == true means the user opted out of data sharing, which
                // maps to BigoAdSdk.setUserConsent(CCPA, consent = false).
                BigoAdSdk.setUserConsent(context, ConsentOptions.CCPA, !isDoNotSell)
            }
        } catch (e: Exception) {
            logger.e("Failed to update Bigo Ads privacy settings", e)
        }
    }
}
