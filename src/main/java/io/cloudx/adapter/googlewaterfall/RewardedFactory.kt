/*
 * Builds a GoogleWaterfallRewardedAdapter from the CloudX rewarded params, including the reward
 * granted when the user earns it. Fallback grace and dispatcher keep their constructor defaults.
 */
package io.cloudx.adapter.googlewaterfall

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

object RewardedFactory : CloudXRewardedAdapterFactory() {
  override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter {
    return GoogleWaterfallRewardedAdapter(
      adm = params.adm,
      serverExtras = params.serverExtras,
      reward = params.reward,
      listener = params.listener,
      logger = params.logger,
    )
  }
}
