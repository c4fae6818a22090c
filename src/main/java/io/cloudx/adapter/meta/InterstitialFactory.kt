/*
 * Turns CloudX interstitial params into a new MetaInterstitialAdapter, passing context, server
 * extras, adm, listener and logger through unchanged; no size is passed, and no state is kept
 * between calls.
 */
package io.cloudx.adapter.meta

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

internal object InterstitialFactory : CloudXInterstitialAdapterFactory() {
  override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter {
    return MetaInterstitialAdapter(
      context = params.context,
      serverExtras = params.serverExtras,
      adm = params.adm,
      listener = params.listener,
      logger = params.logger,
    )
  }
}
