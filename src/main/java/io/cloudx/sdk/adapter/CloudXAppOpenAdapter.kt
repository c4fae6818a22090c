package io.cloudx.sdk.adapter

import io.cloudx.sdk.CloudXDestroyable

/**
 * Base class for a network's app open ad; both thread requirements default to MAIN unless
 * overridden.
 */
abstract class CloudXAppOpenAdapter : CloudXDestroyable {

    /**
     * Defines the thread requirement for the [load] method.
     *
     * Use [CloudXAdapterThreadRequirement.BACKGROUND] to specify that loading must be performed on a background thread.
     */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    /**
     * Defines the thread requirement for the [show] method.
     *
     * Use [CloudXAdapterThreadRequirement.BACKGROUND] to specify that showing the ad must be performed on a background thread.
     */
    open val showThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    /**
     * Loads the ad; the result goes to the listener passed in the factory params.
     */
    abstract fun load(params: CloudXAdapterLoadParams)

    /**
     * Runs on the thread named by showThreadRequirement, from params.activity; display,
     * impression, click and hide events go to the listener from the factory params.
     */
    abstract fun show(params: CloudXAdapterShowParams)

    /**
     * True once an ad is loaded and can be shown.
     */
    abstract fun isAdReady(): Boolean
}
