/*
 * Builds a GoogleWaterfallNativeAdapter from the CloudX native params. Unlike the fullscreen
 * factories, it also passes the context through.
 */
package io.cloudx.adapter.googlewaterfall

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

object NativeFactory : CloudXNativeAdAdapterFactory() {
  override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter {
    return GoogleWaterfallNativeAdapter(
      context = params.context,
      adm = params.adm,
      serverExtras = params.serverExtras,
      listener = params.listener,
      logger = params.logger,
    )
  }
}
