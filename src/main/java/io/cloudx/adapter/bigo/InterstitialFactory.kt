/*
 * Builds a fresh BigoInterstitialAdapter on each create call, passing the server extras, ad
 * markup, SDK version, listener and logger straight through.
 */
package io.cloudx.adapter.bigo

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter = BigoInterstitialAdapter(
        params.serverExtras,
        params.adm,
        params.sdkVersion,
        params.listener,
        params.logger,
    )
}
