/*
 * Privacy update input: the shared base params plus the privacy settings.
 */
package io.cloudx.sdk.mediator

interface CloudXMediatorPrivacyParams : CloudXMediatorParams {

    val settings: CloudXMediatorPrivacySettings
}
