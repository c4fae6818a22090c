/*
 * Builds a new MintegralAppOpenAdapter per call from the host's server extras, markup, listener
 * and logger; unlike the other factories, no context is passed through.
 */
package io.cloudx.adapter.mintegral

import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams

internal object AppOpenFactory : CloudXAppOpenAdapterFactory() {
    override fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter =
        MintegralAppOpenAdapter(
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
}
