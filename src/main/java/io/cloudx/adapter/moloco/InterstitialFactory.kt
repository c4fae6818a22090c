package io.cloudx.adapter.moloco

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

/**
 * Stateless singleton; each call builds a new Moloco interstitial adapter for the bid's adm.
 */
object InterstitialFactory : CloudXInterstitialAdapterFactory() {

    /**
     * A new adapter on every call. Adapters share no state through this factory.
     */
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        MolocoInterstitialAdapter(
            context = params.context,
            adUnitId = params.adUnitId,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
        )
}
