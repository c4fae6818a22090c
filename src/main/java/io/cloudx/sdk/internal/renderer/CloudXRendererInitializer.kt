package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.omid.OmidManager

/**
 * Initializer of the SDK's own renderer (network `cloudx`). The renderer needs no network SDK; it
 * activates the OM SDK up front (on the main thread, as OM requires) so the first creative does
 * not pay for it. An OM SDK that can't be activated doesn't fail the renderer: creatives then
 * render without measurement.
 */
internal object CloudXRendererInitializer : CloudXAdapterInitializer() {

    private val logger = CXLogger.forComponent("CloudXRendererInitializer")

    override fun initialize(params: CloudXAdapterInitParams) {
        // A false result is only logged; the listener below is told initialized either way, so the
        // renderer never waits on or fails because of measurement.
        if (!OmidManager.instance(params.context).activateIfNeeded()) {
            logger.w("OM SDK not active; CloudX creatives render without measurement")
        }
        params.listener.onInitialized()
    }
}
