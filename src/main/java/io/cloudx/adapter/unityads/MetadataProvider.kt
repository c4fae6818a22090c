package io.cloudx.adapter.unityads

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

/**
 * Versions come from the constants in UnityAdsMetadataProvider.kt, so the adapter version
 * reported here is the one the adapters send in their mediation info.
 */
internal object MetadataProvider : CloudXAdapterMetadataProvider() {

    override val adapterVersion: String = AdapterVersion

    override val networkSdkVersion: String = UnityAdsSdkVersion

    /**
     * Must match minimumSdkVersionCode below; change both together.
     */
    override val minimumSdkVersion: String = "4.2.0"

    /**
     * Encodes 4.2.0 as major*1000000 + minor*1000 + patch = 4002000.
     */
    override val minimumSdkVersionCode: Int = 4002000

    override val adapterApiVersion: Int = 1

    /**
     * Only the formats this package has adapters for: banner and MREC (one ad view adapter),
     * interstitial and rewarded.
     */
    override val extras: Bundle
        get() = Bundle().apply {
            // A new Bundle is built on every read, so a caller changing it does not affect later
            // reads.
            putStringArrayList(
                "supportedAdFormats",
                CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                )
            )
        }
}
