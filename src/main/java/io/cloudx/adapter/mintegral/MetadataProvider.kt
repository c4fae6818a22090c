/*
 * Reports fixed version numbers, the API level and the list of supported ad formats to the host
 * SDK.
 */
package io.cloudx.adapter.mintegral

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = "17.1.71.1"
    override val networkSdkVersion: String = "17.1.71"
    override val minimumSdkVersion: String = "4.2.0"
    /**
     * Encoded as major × 1,000,000 + minor × 1,000 + patch, so 4.2.0 gives 4,002,000 and matches
     * minimumSdkVersion.
     */
    override val minimumSdkVersionCode: Int = 4 * 1_000_000 + 2 * 1_000  // 4.002.000

    /**
     * The getter builds a new Bundle on every read, so a caller that changes it does not affect
     * later reads.
     */
    override val extras: Bundle
        get() = Bundle().apply {
            // Lists five formats as names.
            putStringArrayList("supportedAdFormats", CloudXAdapterAdFormat.names(
                CloudXAdapterAdFormat.BANNER,
                CloudXAdapterAdFormat.MREC,
                CloudXAdapterAdFormat.INTERSTITIAL,
                CloudXAdapterAdFormat.REWARDED,
                CloudXAdapterAdFormat.APP_OPEN
            ))
        }

    override val adapterApiVersion: Int = 1
}
