/*
 * Builds a DigitalTurbineInterstitialAdapter on each create call, passing the context, server
 * extras, adm, listener and logger straight from the params.
 */
package io.cloudx.adapter.digitalturbine

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

internal object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        DigitalTurbineInterstitialAdapter(params.context, params.serverExtras, params.adm, params.listener, params.logger)
}
