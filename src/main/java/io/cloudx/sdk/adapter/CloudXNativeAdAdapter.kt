package io.cloudx.sdk.adapter

import io.cloudx.sdk.CloudXDestroyable

/**
 * Base class for a network's native ad; the load thread requirement defaults to MAIN.
 */
abstract class CloudXNativeAdAdapter : CloudXDestroyable {

    /**
     * Defines the thread requirement for the [load] method.
     *
     * Use [CloudXAdapterThreadRequirement.BACKGROUND] to specify that loading must be performed on a background thread.
     */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    /**
     * Loads the ad; the result goes to the listener passed in the factory params.
     */
    abstract fun load(params: CloudXAdapterLoadParams)

    /**
     * Called once the ad's view has been added to an ad view container. Does nothing by default.
     */
    open fun onAttachedToAdViewContainer() {}
}
