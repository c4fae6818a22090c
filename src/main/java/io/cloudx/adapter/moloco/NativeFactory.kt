/*
 * Builds a MolocoNativeAdapter for each native request and passes along whether local extras mark
 * the native ad as shown inside an ad view.
 */
package io.cloudx.adapter.moloco

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

object NativeFactory : CloudXNativeAdAdapterFactory() {

    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter =
        MolocoNativeAdapter(params.serverExtras, params.localExtras.isNativeInAdView(), params.adm, params.listener, params.logger)
}
