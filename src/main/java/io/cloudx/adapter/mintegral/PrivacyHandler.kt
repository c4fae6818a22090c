/*
 * Forwards the CloudX manual privacy settings to the Mintegral SDK instance. Consent true or false
 * becomes 1 or 0, and null calls the setConsentStatus overload that takes only a context.
 * Do-not-sell is passed as the do-not-track status, and only when it is set.
 */
package io.cloudx.adapter.mintegral

import com.mbridge.msdk.out.MBridgeSDKFactory

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        with(params.settings) {
            logger.d("updatePrivacySettings(manualHasUserConsent=${manualHasUserConsent}, manualIsDoNotSell=${manualIsDoNotSell})")

            try {
                val mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()

                manualHasUserConsent?.let {
                    // Parameters: context, canCollect - 1 is true, 0 is false
                    mBridgeSDK.setConsentStatus(params.context, if (it) 1 else 0)
                } ?: mBridgeSDK.setConsentStatus(params.context)
                manualIsDoNotSell?.let {
                    mBridgeSDK.setDoNotTrackStatus(params.context, it)
                }
            } catch (e: Exception) {
                // Any exception is caught and logged, so it never reaches the caller; steps that
                // ran before the throw stay applied.
                logger.e("Failed to update Mintegral privacy settings", e)
            }
        }
    }
}
