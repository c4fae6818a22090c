/*
 * Describes this adapter to CloudX: its own version, the DT SDK version it wraps, the minimum SDK
 * version in dotted and numeric form, the adapter API level, and the ad formats it supports.
 */
package io.cloudx.adapter.digitalturbine

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {
    /**
     * Initializer sends this value to DT as the mediation version.
     */
    override val adapterVersion: String = "8.4.7.1"
    override val networkSdkVersion: String = "8.4.7"
    override val minimumSdkVersion: String = "4.2.0"
    // Numeric form of the dotted value above
    // (4*1_000_000 + 2*1_000 + 0 = 4_002_000).
    override val minimumSdkVersionCode: Int = 4002000
    override val adapterApiVersion: Int = 1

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
                ),
            )
        }
}
