package io.cloudx.adapter.bigo

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

/**
 * The factory keeps no state; each call builds a new banner or MREC adapter sized by adViewSize.
 */
object AdViewFactory : CloudXAdViewAdapterFactory() {
    /**
     * A new adapter on every call, so destroying one never touches another. The params pass
     * through unchanged.
     */
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter = BigoAdViewAdapter(
        params.serverExtras,
        params.adm,
        params.adViewSize,
        params.sdkVersion,
        params.listener,
        params.logger,
    )
}
