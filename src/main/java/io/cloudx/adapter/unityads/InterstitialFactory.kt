package io.cloudx.adapter.unityads

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

/**
 * Each create call builds a new Unity Ads interstitial adapter from the core params.
 */
internal object InterstitialFactory : CloudXInterstitialAdapterFactory() {

    /**
     * The SDK version is passed on so the adapter can report it in the mediation info of each
     * load.
     */
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        UnityAdsInterstitialAdapter(
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion
        )
}
