package io.cloudx.sdk.adapter

interface CloudXAdapterInitParams : CloudXAdapterParams {

    /**
     * True when the network should serve test ads.
     */
    val testMode: Boolean

    val listener: CloudXAdapterInitListener
}
