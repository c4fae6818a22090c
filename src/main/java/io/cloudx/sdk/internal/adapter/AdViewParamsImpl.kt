/*
 * Holds a banner adapter's context, ad unit id, adm, server and local extras, size, listener and
 * logger as read-only values, built by AdapterParamsFactory.createAdViewParams.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize

/**
 * Implementation of CloudXAdViewAdapterParams.
 * Internal implementation detail for adapter params creation.
 */
@Suppress("internal_api")
internal class AdViewParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any>,
    override val adViewSize: CloudXAdViewSize,
    override val listener: CloudXAdViewAdapterListener,
    override val logger: CloudXLogger
) : CloudXAdViewAdapterParams {
    /**
     * Both version fields come from package constants rather than the constructor, so callers
     * cannot override them.
     */
    override val sdkVersion: String = SDK_VERSION
    override val sdkVersionCode: Int = SDK_VERSION_CODE
}
