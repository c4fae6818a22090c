package io.cloudx.sdk.adapter

/**
 * Builds interstitial adapters; the ad's listener comes in the params.
 */
abstract class CloudXInterstitialAdapterFactory {

    /**
     * Creates a network's interstitial adapter for the ad in params.
     */
    abstract fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter
}
