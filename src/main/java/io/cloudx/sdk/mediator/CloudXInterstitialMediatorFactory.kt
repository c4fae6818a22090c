package io.cloudx.sdk.mediator

abstract class CloudXInterstitialMediatorFactory {

    /**
     * Creates a Partner SDK's Interstitial Ad instance.
     */
    abstract fun create(params: CloudXInterstitialMediatorParams): CloudXInterstitialMediator
}
