package io.cloudx.sdk.adapter

/**
 * Forwards privacy choices to the network SDK.
 */
abstract class CloudXAdapterPrivacyHandler {

    /**
     * Takes the current values; a null field means that value is unknown.
     */
    abstract fun updatePrivacySettings(params: CloudXAdapterPrivacyParams)
}
