package io.cloudx.sdk.adapter

import io.cloudx.sdk.CloudXReward

/**
 * Factory params for rewarded adapters; adds the reward to grant.
 */
interface CloudXRewardedAdapterParams : CloudXAdapterFactoryParams {

    /**
     * Reward to grant when the user completes the ad.
     */
    val reward: CloudXReward

    val listener: CloudXRewardedAdapterListener
}
