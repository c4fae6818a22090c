/*
 * Pushes CloudX privacy settings into the Digital Turbine SDK on each call: the GDPR consent flag,
 * the IAB TCF consent string if the app has stored one, and a US privacy string. Any exception is
 * logged rather than thrown, and the steps after the failing one are skipped for that call.
 */
package io.cloudx.adapter.digitalturbine

import android.content.Context

import com.fyber.inneractive.sdk.external.InneractiveAdManager

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    private const val IAB_TCF_TC_STRING_KEY = "IABTCF_TCString"

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val privacy = params.settings
        logger.d("updatePrivacySettings(hasUserConsent=${privacy.hasUserConsent}, isDoNotSell=${privacy.isDoNotSell})")

        try {
            // The elvis branch runs only when hasUserConsent is null, and then DT consent data is
            // cleared instead of a flag being set.
            privacy.hasUserConsent?.let { hasConsent ->
                InneractiveAdManager.setGdprConsent(hasConsent)
            } ?: InneractiveAdManager.clearGdprConsentData()

            iabTcfConsentString(params.context)
                ?.let { InneractiveAdManager.setGdprConsentString(it) }

            val ccpa = when (privacy.isDoNotSell) {
                true -> "1YY-"
                false -> "1YN-"
                else -> "1---"
            }
            // A null isDoNotSell still maps to a string, so every call that gets this far sets a
            // US privacy value.
            InneractiveAdManager.setUSPrivacyString(ccpa)
        } catch (e: Exception) {
            logger.e("Failed to update Digital Turbine privacy settings", e)
        }
    }

    private fun iabTcfConsentString(context: Context): String? {
        // Reads the app's default SharedPreferences file, where IAB TCF consent tools store this
        // key; an empty value counts as absent, so no string is sent.
        return context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            .getString(IAB_TCF_TC_STRING_KEY, null)
            .takeUnless { it.isNullOrEmpty() }
    }
}
