package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings

/** Internal implementation held by the SDK and passed to adapter handlers. */
internal data class CXAdapterPrivacySettings(
    override val hasUserConsent: Boolean?,
    override val isDoNotSell: Boolean?,
    override val manualHasUserConsent: Boolean?,
    override val manualIsDoNotSell: Boolean?,
) : CloudXAdapterPrivacySettings
