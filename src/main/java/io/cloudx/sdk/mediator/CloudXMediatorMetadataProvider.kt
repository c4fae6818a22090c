package io.cloudx.sdk.mediator

import android.os.Bundle

/**
 * Describes the adapter and partner SDK versions; extras default to an empty Bundle.
 */
abstract class CloudXMediatorMetadataProvider {

    /**
     * Returns the version count of the mediation plugin implemented.
     * For example, the version of Admob mediation plugin implemented by the adapter.
     */
    abstract val mediatorApiVersion: Int

    /**
     * Returns the version name of the mediation plugin implemented.
     * For example, the version of Admob mediation plugin implemented by the adapter.
     */
    abstract val mediatorVersion: String

    /**
     * Returns the required minimum version name of the partner SDK.
     */
    abstract val minimumSdkVersion: String

    /**
     * Returns the required minimum version count of the partner SDK.
     */
    abstract val minimumSdkVersionCode: Int

    /**
     * Returns the version name of the partner SDK.
     */
    abstract val mediatorSdkVersion: String

    /**
     * Returns the extras for the adapter
     */
    open val extras: Bundle
        get() = Bundle.EMPTY
}
