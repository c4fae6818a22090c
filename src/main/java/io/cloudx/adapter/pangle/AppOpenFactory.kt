/*
 * Creates a PangleAppOpenAdapter for each app-open request from the CloudX parameters. Unlike the
 * ad view and interstitial factories, it also forwards the context.
 */
package io.cloudx.adapter.pangle

import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams

object AppOpenFactory : CloudXAppOpenAdapterFactory() {

    override fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter =
        PangleAppOpenAdapter(
            context = params.context,
            adUnitId = params.adUnitId,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
}
