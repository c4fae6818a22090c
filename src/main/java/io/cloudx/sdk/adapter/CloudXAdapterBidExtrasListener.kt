package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXError

/**
 * Exactly one of these should report the outcome of provideExtras.
 */
interface CloudXAdapterBidExtrasListener {

    /**
     * Reports the extras (bid token, ...) to add to the bid request.
     */
    fun onExtrasProvided(extras: Bundle)

    /**
     * Same as the Bundle form, for adapters whose extras are plain strings.
     */
    fun onExtrasProvided(extras: Map<String, String>)

    /**
     * Reported instead of either onExtrasProvided when the extras cannot be built.
     */
    fun onExtrasProvisionFailed(error: CloudXError)
}
