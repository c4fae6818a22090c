/*
 * Builds a GoogleWaterfallInterstitialAdapter from the CloudX interstitial params, copying the
 * adm, server extras, listener and logger across by name.
 */
package io.cloudx.adapter.googlewaterfall

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

object InterstitialFactory : CloudXInterstitialAdapterFactory() {
  override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter {
    return GoogleWaterfallInterstitialAdapter(
      adm = params.adm,
      serverExtras = params.serverExtras,
      listener = params.listener,
      logger = params.logger,
    )
  }
}
