/*
 * Tells the core SDK about this adapter: its own version, the Vungle SDK version it targets, the
 * lowest core SDK version it needs as a string and as a number, and the adapter API level used for
 * compatibility checks.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {
    
    override val adapterVersion: String = "7.7.7.0"

    override val networkSdkVersion: String = "7.7.7"

    override val minimumSdkVersion: String = "4.2.0"

    override val minimumSdkVersionCode: Int = 4002000 // Version code for 4.2.0

    // Adapter API version, used to check compatibility of this adapter with the core SDK
    override val adapterApiVersion: Int =
        1

    /**
     * As a getter, it builds a new Bundle on every read; the eight supported formats go in as a
     * string list under supportedAdFormats.
     */
    override val extras: Bundle get() {
        return Bundle().apply {
            putStringArrayList("supportedAdFormats",
                CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                    CloudXAdapterAdFormat.APP_OPEN,
                    CloudXAdapterAdFormat.NATIVE,
                    CloudXAdapterAdFormat.NATIVE_BANNER,
                    CloudXAdapterAdFormat.NATIVE_MREC
                )
            )
        }
    }
}
