package io.cloudx.sdk.adapter

/**
 * Builds native adapters; the ad's listener comes in the params.
 */
abstract class CloudXNativeAdAdapterFactory {

    /**
     * Creates a network's native adapter for the ad in params.
     */
    abstract fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter
}
