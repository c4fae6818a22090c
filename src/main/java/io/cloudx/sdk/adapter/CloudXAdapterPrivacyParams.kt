package io.cloudx.sdk.adapter

interface CloudXAdapterPrivacyParams : CloudXAdapterParams {

    /**
     * Current privacy values passed to updatePrivacySettings.
     */
    val settings: CloudXAdapterPrivacySettings
}
