/*
 * Forwards manual privacy choices to the InMobi SDK: consent goes in a JSON object under the key
 * gdpr_consent_available, and the do-not-sell flag goes to InMobiPrivacyCompliance.
 */
package io.cloudx.adapter.inmobi

import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

import org.json.JSONObject

internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val settings = params.settings
        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")

        // A null flag skips its call and leaves the InMobi setting as it was; each flag is applied
        // on its own.
        settings.manualHasUserConsent?.let { consent ->
            InMobiSdk.setPartnerGDPRConsent(JSONObject().put("gdpr_consent_available", consent))
        }

        settings.manualIsDoNotSell?.let { doNotSell ->
            InMobiPrivacyCompliance.setDoNotSell(doNotSell)
        }
    }
}
