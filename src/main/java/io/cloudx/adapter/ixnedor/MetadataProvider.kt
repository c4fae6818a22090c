/*
 * Describes the Ixnedor adapter to CloudX with fixed values: the network and adapter versions, the
 * minimum SDK as a string and as an Int code, the adapter API level, and extras listing the
 * supported ad formats.
 */
package io.cloudx.adapter.ixnedor

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val networkSdkVersion: String = "1.0.0"
    override val adapterVersion: String = "1.0.0.2"
    override val minimumSdkVersion: String = "4.2.0"
    override val minimumSdkVersionCode: Int = 4_002_000
    override val adapterApiVersion: Int = 1

    override val extras: Bundle
        get() {
            // A new Bundle is built on every read, so a caller that changes it does not affect
            // later reads. It lists five formats.
            val extrasBundle = Bundle()
            extrasBundle.putStringArrayList(
                "supportedAdFormats", CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                    CloudXAdapterAdFormat.NATIVE,
                )
            )
            return extrasBundle
        }
}
