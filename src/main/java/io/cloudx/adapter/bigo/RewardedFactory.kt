/*
 * Builds a fresh BigoRewardedAdapter on each create call, passing the server extras, ad markup,
 * reward, SDK version, listener and logger straight through.
 */
package io.cloudx.adapter.bigo

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter = BigoRewardedAdapter(
        params.serverExtras,
        params.adm,
        params.reward,
        params.sdkVersion,
        params.listener,
        params.logger,
    )
}
