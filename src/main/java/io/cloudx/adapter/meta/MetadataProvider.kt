/*
 * Describes this adapter to the CloudX SDK with fixed adapter, network SDK and minimum SDK version
 * values, an adapter API version, and an extras bundle naming the ad formats it supports.
 */
package io.cloudx.adapter.meta

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = "6.22.0.0"
    override val networkSdkVersion: String = "6.22.0"
    override val minimumSdkVersion: String = "4.2.0"
    override val minimumSdkVersionCode: Int = 4002000
    override val adapterApiVersion: Int = 1

    /**
     * A getter, so each read builds a new Bundle and a caller that edits one leaves later reads
     * unaffected.
     */
    override val extras: Bundle get() = Bundle().apply {
        putStringArrayList(
            "supportedAdFormats", CloudXAdapterAdFormat.names(
                CloudXAdapterAdFormat.BANNER,
                CloudXAdapterAdFormat.MREC,
                CloudXAdapterAdFormat.INTERSTITIAL,
                CloudXAdapterAdFormat.REWARDED,
                CloudXAdapterAdFormat.NATIVE,
                CloudXAdapterAdFormat.NATIVE_REEL,
                CloudXAdapterAdFormat.NATIVE_BANNER,
                CloudXAdapterAdFormat.NATIVE_MREC
            )
        )
    }
}
