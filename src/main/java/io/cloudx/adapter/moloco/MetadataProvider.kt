package io.cloudx.adapter.moloco

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

/**
 * Reports the versions kept in MolocoMetadataProvider.kt and the formats this package has
 * factories for.
 */
object MetadataProvider : CloudXAdapterMetadataProvider() {

    override val adapterVersion: String = AdapterVersion

    override val networkSdkVersion: String = MolocoSdkVersion

    /**
     * Must stay in step with minimumSdkVersionCode below.
     */
    override val minimumSdkVersion: String = "4.2.0"

    /**
     * Encodes "4.2.0" as major*1000000 + minor*1000 + patch = 4002000.
     */
    override val minimumSdkVersionCode: Int = 4002000

    override val adapterApiVersion: Int = 1

    /**
     * Banner, MREC and app open are absent: the package has no factory for them. Native ads may
     * also be rendered inside a banner or MREC slot.
     */
    override val extras: Bundle
        get() = Bundle().apply {
            // A new Bundle is built on every read, so one caller's changes never reach another.
            putStringArrayList(
                "supportedAdFormats",
                CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                    CloudXAdapterAdFormat.NATIVE,
                    CloudXAdapterAdFormat.NATIVE_BANNER,
                    CloudXAdapterAdFormat.NATIVE_MREC,
                ),
            )
        }
}
