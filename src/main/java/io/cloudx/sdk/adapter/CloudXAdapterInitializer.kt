package io.cloudx.sdk.adapter

/**
 * Sets up a network SDK; the default thread requirement is MAIN.
 */
abstract class CloudXAdapterInitializer {

    /**
     * Defines the thread requirement for the [initialize] method.
     * Use [CloudXAdapterThreadRequirement.BACKGROUND] to specify that initialization must be performed on a background thread.
     */
    open val initThreadRequirement: CloudXAdapterThreadRequirement
        get() = CloudXAdapterThreadRequirement.MAIN

    /**
     * Runs on the thread named by initThreadRequirement and reports success or failure through
     * params.listener.
     */
    abstract fun initialize(params: CloudXAdapterInitParams)
}
