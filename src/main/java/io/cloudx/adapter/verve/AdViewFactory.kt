/*
 * Builds a new banner adapter on each create call by passing the request's context, bid markup,
 * size, listener and logger straight through; no state is kept between calls.
 */
package io.cloudx.adapter.verve

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

object AdViewFactory : CloudXAdViewAdapterFactory() {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
        return VerveAdViewAdapter(
            context = params.context,
            adm = params.adm,
            adViewSize = params.adViewSize,
            listener = params.listener,
            logger = params.logger,
        )
    }
}
