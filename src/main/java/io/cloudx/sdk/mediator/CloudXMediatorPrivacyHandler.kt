/*
 * Abstract hook that receives privacy parameters carrying the current user settings.
 */
package io.cloudx.sdk.mediator

abstract class CloudXMediatorPrivacyHandler {

    abstract fun updatePrivacySettings(params: CloudXMediatorPrivacyParams)
}
