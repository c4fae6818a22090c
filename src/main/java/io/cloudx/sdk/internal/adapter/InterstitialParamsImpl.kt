/*
 * Holds the read-only inputs an interstitial adapter receives for one ad unit, as built by
 * AdapterParamsFactory.createInterstitialParams; its shape matches the app-open params apart from
 * the listener type.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

/**
 * Implementation of CloudXInterstitialAdapterParams.
 * Internal implementation detail for adapter params creation.
 */
@Suppress("internal_api")
internal class InterstitialParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any>,
    override val listener: CloudXInterstitialAdapterListener,
    override val logger: CloudXLogger
) : CloudXInterstitialAdapterParams {
    /**
     * Filled from package constants, so every instance reports the same version name and code.
     */
    override val sdkVersion: String = SDK_VERSION
    override val sdkVersionCode: Int = SDK_VERSION_CODE
}
