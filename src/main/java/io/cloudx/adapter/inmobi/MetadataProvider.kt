/*
 * Reports version data to the CloudX SDK: the adapter version, the InMobi SDK version, a minimum
 * SDK version as both a string and an integer, the adapter API level, and the names of the
 * supported ad formats.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {

    override val adapterVersion: String = "11.4.0.1"

    override val networkSdkVersion: String = "11.4.0"
    override val minimumSdkVersion: String = "4.2.0"
    override val minimumSdkVersionCode: Int = 4002000
    // CloudX Adapter API version this adapter implements.
    override val adapterApiVersion: Int = 1

    // Ad formats this adapter supports, declared by name.
    override val extras: Bundle get() = Bundle().apply {
        // The getter builds a new Bundle on every read of extras, so a caller that changes the
        // returned Bundle does not alter later reads.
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
