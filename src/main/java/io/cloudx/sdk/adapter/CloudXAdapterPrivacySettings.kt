/*
 * Privacy choices forwarded to a network SDK; every flag is nullable.
 */
package io.cloudx.sdk.adapter

interface CloudXAdapterPrivacySettings {

    val isDoNotSell: Boolean?

    val hasUserConsent: Boolean?

    val manualIsDoNotSell: Boolean?

    val manualHasUserConsent: Boolean?
}
