package io.cloudx.sdk.mediator

import io.cloudx.sdk.CloudXDestroyable

/**
 * Base class for a partner's interstitial ad; both thread requirements default to MAIN unless
 * overridden.
 */
abstract class CloudXInterstitialMediator : CloudXDestroyable {

    /**
     * Defines the thread requirement for the [load] method.
     *
     * Use [CloudXMediatorThreadRequirement.BACKGROUND] to specify that loading must be performed on a background thread.
     */
    open val loadThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN

    /**
     * Defines the thread requirement for the [show] method.
     *
     * Use [CloudXMediatorThreadRequirement.BACKGROUND] to specify that showing the ad must be performed on a background thread.
     */
    open val showThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN

    abstract fun load(params: CloudXMediatorLoadParams)

    abstract fun show(params: CloudXMediatorShowParams)

    abstract val isAdReady: Boolean

    /**
     * Receives load, display and revenue events for this instance.
     */
    abstract var listener: CloudXInterstitialMediatorListener?
}
