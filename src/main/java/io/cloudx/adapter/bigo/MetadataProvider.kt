/*
 * Reports the adapter's fixed version data and, through extras, the ad formats it supports.
 */
package io.cloudx.adapter.bigo

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider() {

    /**
     * Must stay equal to the adapterVersion string hard-coded in bigoMediationExt.
     */
    override val adapterVersion: String = "6.0.1.0"
    override val networkSdkVersion: String = "6.0.1"
    override val minimumSdkVersion: String = "4.7.0"
    override val minimumSdkVersionCode: Int = 4007000
    override val adapterApiVersion: Int = 1

    /**
     * A getter, so each read builds a new Bundle listing banner, MREC, interstitial and rewarded.
     */
    override val extras: Bundle get() = Bundle().apply {
        putStringArrayList(
            "supportedAdFormats",
            CloudXAdapterAdFormat.names(
                CloudXAdapterAdFormat.BANNER,
                CloudXAdapterAdFormat.MREC,
                CloudXAdapterAdFormat.INTERSTITIAL,
                CloudXAdapterAdFormat.REWARDED,
            ),
        )
    }
}
