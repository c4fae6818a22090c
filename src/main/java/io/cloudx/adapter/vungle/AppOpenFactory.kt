/*
 * Turns the core SDK's app open parameters into a new VungleAppOpenAdapter on every create call,
 * forwarding context, server extras, markup, listener and logger unchanged; unlike the ad view
 * factory, it passes no size.
 */
package io.cloudx.adapter.vungle

import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams

/**
 * App Open Ad Factory for CloudX Vungle Adapter
 */
internal object AppOpenFactory : CloudXAppOpenAdapterFactory() {
    override fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter =
        VungleAppOpenAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
}
