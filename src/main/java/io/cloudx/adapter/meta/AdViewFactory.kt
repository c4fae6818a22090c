/*
 * Copies each field of the adapter params, unchanged, into a new MetaAdViewAdapter; the factory
 * holds no state, so every create call returns a fresh adapter.
 */
package io.cloudx.adapter.meta

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

internal object AdViewFactory : CloudXAdViewAdapterFactory() {
  override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
    return MetaAdViewAdapter(
      context = params.context,
      serverExtras = params.serverExtras,
      adm = params.adm,
      adViewSize = params.adViewSize,
      listener = params.listener,
      logger = params.logger,
    )
  }
}
