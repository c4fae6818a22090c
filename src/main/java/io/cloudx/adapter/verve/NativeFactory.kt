/*
 * Returns a new native adapter on each create call, wiring through the request's context, bid
 * markup, listener and logger without keeping any state.
 */
package io.cloudx.adapter.verve

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

object NativeFactory : CloudXNativeAdAdapterFactory() {
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter {
        return VerveNativeAdapter(
            context = params.context,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
        )
    }
}
