package io.cloudx.sdk.adapter

/**
 * Builds rewarded adapters; the reward and listener come in the params.
 */
abstract class CloudXRewardedAdapterFactory {

    /**
     * Creates a network's rewarded adapter for the ad in params.
     */
    abstract fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter
}
