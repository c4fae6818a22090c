package io.cloudx.adapter.pangle

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

/**
 * Stateless factory; each call builds a new Pangle rewarded adapter, passing the reward through.
 */
object RewardedFactory : CloudXRewardedAdapterFactory() {

    /**
     * Unlike the Unity Ads factories, this passes the ad unit id and passes no SDK version.
     */
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        PangleRewardedAdapter(
            adUnitId = params.adUnitId,
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger
        )
}
