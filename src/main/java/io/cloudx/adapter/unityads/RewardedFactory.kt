/*
 * Builds a Unity Ads rewarded adapter by copying server extras, ad markup, reward, listener,
 * logger and SDK version from the core params.
 */
package io.cloudx.adapter.unityads

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

/**
 * Same as the interstitial factory, plus the reward granted on completion.
 */
internal object RewardedFactory : CloudXRewardedAdapterFactory() {

    /**
     * Each call returns a new adapter; unlike the Pangle rewarded factory, it passes no ad unit id
     * but does pass the SDK version.
     */
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        UnityAdsRewardedAdapter(
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion
        )
}
