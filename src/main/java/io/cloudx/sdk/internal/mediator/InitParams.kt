/*
 * Carries the context, server extras, test flag, listener and logger for a mediator's
 * initialization, and reports fixed SDK version values with no local extras.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitParams

internal data class InitParams(
    override val context: Context,
    override val serverExtras: Bundle,
    override val testMode: Boolean,
    override val listener: CloudXMediatorInitListener,
    override val logger: CloudXLogger
) : CloudXMediatorInitParams {
    override val sdkVersion: String
        get() = "4.7.0"
    override val sdkVersionCode: Int
        get() = 4_007_000
    /**
     * This getter is always empty, so these params never give mediators any local extras.
     */
    override val localExtras: Map<String, Any>
        get() = emptyMap()
}
