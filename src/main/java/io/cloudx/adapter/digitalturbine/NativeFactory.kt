/*
 * Builds a DigitalTurbineNativeAdapter on each create call, passing the context, server extras,
 * adm, listener and logger straight from the params.
 */
package io.cloudx.adapter.digitalturbine

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

internal object NativeFactory : CloudXNativeAdAdapterFactory() {
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter =
        DigitalTurbineNativeAdapter(params.context, params.serverExtras, params.adm, params.listener, params.logger)
}
