/*
 * Creates a MolocoRewardedAdapter for each rewarded request from the CloudX parameters.
 */
package io.cloudx.adapter.moloco

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

object RewardedFactory : CloudXRewardedAdapterFactory() {

    /**
     * The context from params goes in as the activity argument. The listener and logger are
     * positional after named arguments, which Kotlin accepts only while each named argument stays
     * in its declared position.
     */
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        MolocoRewardedAdapter(
            activity = params.context,
            adUnitId = params.adUnitId,
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            params.listener,
            params.logger
        )
}
