/*
 * Passes CloudX's manual privacy settings to the Ixnedor SDK. The consent flag goes through
 * setUserConsent, and the do-not-sell flag is stored as a boolean under "medCCPA" in Ixnedor's
 * extras. Each update has its own try block, so if one fails it is logged and the other still
 * runs.
 */
package io.cloudx.adapter.ixnedor

import com.ixnedor.sdk.adsbase.IxnedorSDK

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

/**
 * Forwards only the manually set consent values to Ixnedor, and a null value leaves that setting
 * untouched.
 */
internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val context = params.context
        val settings = params.settings
        val logger = params.logger

        // Both inputs are logged, including null values, before any change is made.
        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")

        // GDPR consent status: pass Long milliseconds since epoch
        settings.manualHasUserConsent?.let { gdprConsent ->
            try {
                // The timestamp is read at this call, so each update records the time this handler
                // ran.
                IxnedorSDK.setUserConsent(
                    context,
                    "pas",
                    System.currentTimeMillis(),
                    gdprConsent
                )
                logger.d("Ixnedor GDPR consent set: $gdprConsent")
            } catch (ex: Exception) {
                // The failure is only logged; the caller is not told that the consent update
                // failed.
                logger.e("Failed to set Ixnedor GDPR consent: ${ex.message}")
            }
        }

        // CCPA do-not-sell via extras key "medCCPA"
        settings.manualIsDoNotSell?.let { ccpaNoSell ->
            try {
                // A later call with a non-null value overwrites the stored flag.
                IxnedorSDK.getExtras(context)
                    .edit()
                    .putBoolean("medCCPA", ccpaNoSell)
                    .apply()
                logger.d("Ixnedor CCPA medCCPA set: $ccpaNoSell")
            } catch (ex: Exception) {
                // As with consent, the failure is only logged and does not reach the caller.
                logger.e("Failed to set Ixnedor CCPA status: ${ex.message}")
            }
        }
    }
}
