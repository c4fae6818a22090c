/*
 * Creates a PangleAdViewAdapter for each request, copying the ad unit ID, server extras, adm,
 * requested ad view size, listener and logger from the CloudX parameters.
 */
package io.cloudx.adapter.pangle

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

object AdViewFactory : CloudXAdViewAdapterFactory() {

    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter =
        PangleAdViewAdapter(
            adUnitId = params.adUnitId,
            serverExtras = params.serverExtras,
            adm = params.adm,
            adViewSize = params.adViewSize,
            listener = params.listener,
            logger = params.logger
        )
}
