/*
 * Creates a new MintegralRewardedAdapter on every create call, passing the context, server extras,
 * bid markup, reward, listener and logger from the params unchanged.
 */
package io.cloudx.adapter.mintegral

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

object RewardedFactory : CloudXRewardedAdapterFactory() {

    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter {
        return MintegralRewardedAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger
        )
    }
}
