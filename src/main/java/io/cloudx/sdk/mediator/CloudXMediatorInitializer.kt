package io.cloudx.sdk.mediator

/**
 * Sets up a partner SDK; the default thread requirement is MAIN.
 */
abstract class CloudXMediatorInitializer {

    /**
     * Defines the thread requirement for the [initialize] method.
     * Use [CloudXMediatorThreadRequirement.BACKGROUND] to specify that initialization must be performed on a background thread.
     */
    open val initThreadRequirement: CloudXMediatorThreadRequirement
        get() = CloudXMediatorThreadRequirement.MAIN

    abstract fun initialize(params: CloudXMediatorInitParams)
}
