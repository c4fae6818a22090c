/*
 * Builds a DigitalTurbineRewardedAdapter on each create call, passing the context, server extras,
 * adm, reward, listener and logger straight from the params.
 */
package io.cloudx.adapter.digitalturbine

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

internal object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        DigitalTurbineRewardedAdapter(params.context, params.serverExtras, params.adm, params.reward, params.listener, params.logger)
}
