package io.cloudx.sdk.adapter

/**
 * Builds app open adapters; the ad's listener comes in the params.
 */
abstract class CloudXAppOpenAdapterFactory {

    /**
     * Creates a network's app open adapter for the ad in params.
     */
    abstract fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter
}
