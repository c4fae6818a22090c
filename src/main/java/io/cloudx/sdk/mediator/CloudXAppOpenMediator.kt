package io.cloudx.sdk.mediator

import io.cloudx.sdk.CloudXDestroyable

/**
 * Base class for the partner's app open ad; it is a CloudXDestroyable, so each instance is
 * released through that contract.
 */
abstract class CloudXAppOpenMediator : CloudXDestroyable {

    /**
     * Defines the thread requirement for the [load] method.
     */
    open val loadThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN

    /**
     * Defines the thread requirement for the [show] method.
     */
    open val showThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN

    abstract fun load(params: CloudXMediatorLoadParams)

    abstract fun show(params: CloudXMediatorShowParams)

    /**
     * True once an ad is loaded and can be shown.
     */
    abstract val isAdReady: Boolean

    /**
     * Must be assigned before load, since load results are delivered through it.
     */
    abstract var listener: CloudXAppOpenMediatorListener?
}
