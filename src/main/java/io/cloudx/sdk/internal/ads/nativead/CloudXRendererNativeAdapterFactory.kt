/*
 * Turns the parameters passed to create into a CloudXRendererNativeAdapter, forwarding each field
 * unchanged and adding the telemetry given at construction, which defaults to
 * NoopRendererTelemetry.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * Adapter factory that builds [CloudXRendererNativeAdapter] instances.
 */
internal class CloudXRendererNativeAdapterFactory(
    private val rendererTelemetry: RendererTelemetry = NoopRendererTelemetry
) : CloudXNativeAdAdapterFactory() {

    /**
     * Each call builds a new adapter, and every adapter this factory creates shares the same
     * telemetry instance.
     */
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter {
        // Arguments are passed by name, so reordering the adapter's constructor parameters does
        // not change this mapping.
        return CloudXRendererNativeAdapter(
            context = params.context,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
            serverExtras = params.serverExtras,
            localExtras = params.localExtras,
            rendererTelemetry = rendererTelemetry,
        )
    }
}
