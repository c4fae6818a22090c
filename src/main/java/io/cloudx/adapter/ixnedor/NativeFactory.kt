/*
 * Creates the native adapter for CloudX. Each create call returns a new IxnedorNativeAdapter built
 * from the given context, markup, server extras, listener and logger; unlike the rewarded factory,
 * it passes no reward.
 */
package io.cloudx.adapter.ixnedor

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

/**
 * Builds a IxnedorNativeAdapter by passing the CloudX parameters straight through.
 */
internal object NativeFactory : CloudXNativeAdAdapterFactory() {
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter = IxnedorNativeAdapter(
        context = params.context,
        adm = params.adm,
        serverExtras = params.serverExtras,
        listener = params.listener,
        logger = params.logger
    )
}
