/*
 * Declares the Pangle adapter's metadata for the CloudX SDK. It gives fixed version strings, the
 * adapter API level and an extras bundle that names the ad formats the adapter supports.
 */
package io.cloudx.adapter.pangle

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {

    override val adapterVersion: String = "8.3.0.3.0"

    override val networkSdkVersion: String = "8.3.0.3"

    override val minimumSdkVersion: String = "4.3.0"

    override val minimumSdkVersionCode: Int = 4003000

    override val adapterApiVersion: Int = 1

    /**
     * A custom getter builds a fresh Bundle on every read, so a caller that changes one copy does
     * not affect later reads.
     */
    override val extras: Bundle
        get() = Bundle().apply {
            putStringArrayList(
                "supportedAdFormats",
                CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                    CloudXAdapterAdFormat.APP_OPEN
                )
            )
        }
}
