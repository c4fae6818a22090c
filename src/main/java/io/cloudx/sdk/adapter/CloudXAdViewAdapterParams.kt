package io.cloudx.sdk.adapter

/**
 * Factory params for banner and MREC adapters; all events of the ad go to listener.
 */
interface CloudXAdViewAdapterParams : CloudXAdapterFactoryParams {

    /**
     * Size of the ad view to load.
     */
    val adViewSize: CloudXAdViewSize

    val listener: CloudXAdViewAdapterListener
}
