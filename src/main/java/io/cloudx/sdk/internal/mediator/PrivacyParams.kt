/*
 * Wraps a context, privacy settings and logger as the privacy parameters handed to mediators,
 * adding fixed SDK version values and empty extras.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings

/**
 * The [CloudXMediatorPrivacyParams] handed to mediators.
 */
internal data class PrivacyParams(
    override val context: Context,
    override val settings: CloudXMediatorPrivacySettings,
    override val logger: CloudXLogger,
) : CloudXMediatorPrivacyParams {

    /**
     * Each getter returns the same constant on every read, because nothing here is computed from
     * state.
     */
    override val sdkVersion: String
        get() = "4.7.0"

    override val sdkVersionCode: Int
        get() = 4007000

    /**
     * Mediators reading server or local extras through these params always get an empty result.
     */
    override val serverExtras: Bundle
        get() = Bundle.EMPTY

    override val localExtras: Map<String, Any>
        get() = emptyMap()
}
