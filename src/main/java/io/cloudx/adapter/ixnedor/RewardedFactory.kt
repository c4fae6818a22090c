package io.cloudx.adapter.ixnedor

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

/**
 * Builds a IxnedorRewardedAdapter from the CloudX parameters. The reward is passed in so the
 * adapter can send it when the ad closes.
 */
internal object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter = IxnedorRewardedAdapter(
        context = params.context,
        adm = params.adm,
        serverExtras = params.serverExtras,
        reward = params.reward,
        listener = params.listener,
        logger = params.logger
    )
}
