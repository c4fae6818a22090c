/*
 * Holds the read-only inputs an app-open adapter receives for one ad unit (context, ad unit id,
 * adm, server and local extras, listener and logger), as built by
 * AdapterParamsFactory.createAppOpenParams.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams

/**
 * Implementation of CloudXAppOpenAdapterParams.
 * Internal implementation detail for adapter params creation.
 */
@Suppress("internal_api")
internal class AppOpenParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any>,
    override val listener: CloudXAppOpenAdapterListener,
    override val logger: CloudXLogger
) : CloudXAppOpenAdapterParams {
    /**
     * Version values come from shared package constants rather than from the caller.
     */
    override val sdkVersion: String = SDK_VERSION
    override val sdkVersionCode: Int = SDK_VERSION_CODE
}
