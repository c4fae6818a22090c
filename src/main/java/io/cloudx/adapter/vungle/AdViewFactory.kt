/*
 * Builds banner-size ad view adapters for Vungle: each create call returns a new
 * VungleAdViewAdapter fed with the params' context, server extras, markup, listener, logger and
 * requested ad view size.
 */
package io.cloudx.adapter.vungle

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

internal object AdViewFactory : CloudXAdViewAdapterFactory() {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter =
        VungleAdViewAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
            adViewSize = params.adViewSize
        )
}
