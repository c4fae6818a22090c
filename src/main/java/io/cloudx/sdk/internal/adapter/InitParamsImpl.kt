/*
 * Carries context, server extras, the test mode flag, listener and logger for adapter
 * initialization, as built by AdapterParamsFactory.createInitParams.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams

/**
 * Implementation of CloudXAdapterInitParams.
 * Internal implementation detail for adapter params creation.
 */
@Suppress("internal_api")
internal class InitParamsImpl(
    override val context: Context,
    override val serverExtras: Bundle,
    override val testMode: Boolean,
    override val listener: CloudXAdapterInitListener,
    override val logger: CloudXLogger
) : CloudXAdapterInitParams {
    override val sdkVersion: String = SDK_VERSION
    override val sdkVersionCode: Int = SDK_VERSION_CODE
    /**
     * Initialization takes no local extras from the caller, so this is fixed to an empty map and
     * is never null.
     */
    override val localExtras: Map<String, Any> = emptyMap()
}
