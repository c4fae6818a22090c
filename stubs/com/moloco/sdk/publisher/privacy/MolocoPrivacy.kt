// Plain stand-in for the Moloco SDK (not the real SDK), for building and running this project.
package com.moloco.sdk.publisher.privacy

object MolocoPrivacy {
    class PrivacySettings(
        val isUserConsent: Boolean? = null,
        val complianceState: String? = null,
        val isDoNotSell: Boolean? = null,
    )

    @Volatile
    var privacySettings: PrivacySettings = PrivacySettings()
        private set

    @JvmStatic
    fun setPrivacy(privacySettings: PrivacySettings) {
        this.privacySettings = privacySettings
    }
}
