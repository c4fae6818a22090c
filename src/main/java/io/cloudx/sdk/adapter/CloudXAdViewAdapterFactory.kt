package io.cloudx.sdk.adapter

/**
 * Builds banner and MREC adapters; the ad's size and listener come in the params.
 */
abstract class CloudXAdViewAdapterFactory {

    /**
     * Creates a network's banner or MREC adapter for the ad in params.
     */
    abstract fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter
}
