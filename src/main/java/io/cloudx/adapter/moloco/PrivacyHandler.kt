/*
 * Pushes CloudX's manual consent and do-not-sell settings into Moloco's privacy settings, logging
 * both values first.
 */
package io.cloudx.adapter.moloco

import com.moloco.sdk.publisher.privacy.MolocoPrivacy
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {

        val logger = params.logger
        val setting = params.settings
        logger.d(
            "updatePrivacySettings(" +
                    "manualHasUserConsent=${setting.manualHasUserConsent}, " +
                    "manualIsDoNotSell=${setting.manualIsDoNotSell})"
        )

        // complianceState is passed as null, so only the consent and do-not-sell values from
        // CloudX are forwarded to Moloco.
        MolocoPrivacy.setPrivacy(
            privacySettings = MolocoPrivacy.PrivacySettings(
                setting.manualHasUserConsent,
                complianceState = null,
                isDoNotSell = setting.manualIsDoNotSell
            )
        )
    }
}
