/*
 * Builds each CloudX ad view adapter by copying every field of CloudXAdViewAdapterParams into a
 * new InMobiAdViewAdapter; each call returns a fresh adapter.
 */
package io.cloudx.adapter.inmobi

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

internal object AdViewFactory : CloudXAdViewAdapterFactory() {

    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
        return InMobiAdViewAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            adViewSize = params.adViewSize,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion
        )
    }
}
