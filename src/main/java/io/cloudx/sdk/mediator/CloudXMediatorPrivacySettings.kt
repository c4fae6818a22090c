/*
 * Privacy flags in automatic and manual pairs; each is nullable, so null is a third state.
 */
package io.cloudx.sdk.mediator

interface CloudXMediatorPrivacySettings {

    val isDoNotSell: Boolean?

    val hasUserConsent: Boolean?

    val manualIsDoNotSell: Boolean?

    val manualHasUserConsent: Boolean?
}
