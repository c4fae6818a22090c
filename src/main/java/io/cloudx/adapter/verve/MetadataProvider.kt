/*
 * Describes this adapter to the CloudX SDK: its own version, the minimum SDK version it needs, and
 * the seven ad formats it supports.
 */
package io.cloudx.adapter.verve

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion = "3.9.0.1"
    /**
     * Computed on every read rather than stored.
     */
    override val networkSdkVersion: String get() = verveHybidSdkVersion()
    override val minimumSdkVersion = "4.2.0"
    override val minimumSdkVersionCode = 4002000
    override val adapterApiVersion = 1
    override val extras: Bundle
        get() = Bundle().apply {
            putStringArrayList(
                "supportedAdFormats",
                CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                    CloudXAdapterAdFormat.NATIVE,
                    CloudXAdapterAdFormat.NATIVE_BANNER,
                    CloudXAdapterAdFormat.NATIVE_MREC,
                )
            )
        }
}
