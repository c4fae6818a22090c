package io.cloudx.sdk.adapter

import android.os.Bundle

/**
 * Describes the adapter and network SDK versions; the SDK reads it before loading any other class
 * of the adapter, to check compatibility. Extras default to an empty Bundle.
 */
abstract class CloudXAdapterMetadataProvider {

    /**
     * Returns the version name of the adapter.
     */
    abstract val adapterVersion: String

    /**
     * Returns the version name of the network SDK.
     */
    abstract val networkSdkVersion: String

    /**
     * Returns the required minimum version name of the CloudX SDK.
     */
    abstract val minimumSdkVersion: String

    /**
     * Returns the required minimum version code of the CloudX SDK.
     */
    abstract val minimumSdkVersionCode: Int

    /**
     * Returns the adapter API version the adapter was built against.
     */
    abstract val adapterApiVersion: Int

    /**
     * Returns the extras for the adapter
     */
    open val extras: Bundle
        get() = Bundle.EMPTY
}
