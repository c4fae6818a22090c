/*
 * Builds InMobi native adapters: each create call passes the context, server and local extras,
 * adm, listener, logger and SDK version from the params into a new InMobiNativeAdapter.
 */
package io.cloudx.adapter.inmobi

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

internal object NativeFactory : CloudXNativeAdAdapterFactory() {

    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter {
        return InMobiNativeAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            localExtras = params.localExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion,
        )
    }
}
