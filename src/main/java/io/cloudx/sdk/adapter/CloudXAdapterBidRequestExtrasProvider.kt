package io.cloudx.sdk.adapter

/**
 * Supplies the network's extras (bid token, ...) for a bid request; the default thread
 * requirement is MAIN.
 */
abstract class CloudXAdapterBidRequestExtrasProvider {

    /**
     * Defines the thread requirement for the [provideExtras] method.
     * Use [CloudXAdapterThreadRequirement.BACKGROUND] to specify that it must be performed on a background thread.
     */
    open val extrasThreadRequirement: CloudXAdapterThreadRequirement
        get() = CloudXAdapterThreadRequirement.MAIN

    /**
     * Reports the result through params.listener.
     */
    abstract fun provideExtras(params: CloudXAdapterBidExtrasParams)
}
