package io.cloudx.adapter.googlewaterfall

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

/**
 * Keeps no state; each call builds a new adapter for one bid.
 */
object AdViewFactory : CloudXAdViewAdapterFactory() {
  override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
    // The size comes with the prefetched view (set from the placement's format), so only ADM,
    // server extras, listener and logger are passed.
    return GoogleWaterfallAdViewAdapter(
      adm = params.adm,
      serverExtras = params.serverExtras,
      listener = params.listener,
      logger = params.logger,
    )
  }
}
