/*
 * Creates a PangleInterstitialAdapter for each interstitial request, forwarding no context, only
 * the ad unit ID, server extras, adm, listener and logger.
 */
package io.cloudx.adapter.pangle

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

object InterstitialFactory : CloudXInterstitialAdapterFactory() {

    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        PangleInterstitialAdapter(
            adUnitId = params.adUnitId,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
}
