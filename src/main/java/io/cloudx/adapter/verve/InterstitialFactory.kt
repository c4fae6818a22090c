/*
 * Creates a fresh interstitial adapter per create call from the request's context, bid markup,
 * listener and logger; unlike the rewarded factory, it passes no server extras.
 */
package io.cloudx.adapter.verve

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter {
        return VerveInterstitialAdapter(
            context = params.context,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
        )
    }
}
