package io.cloudx.sdk.adapter

import android.os.Bundle

/**
 * Inputs of initialize: the same extras as bid and privacy params, plus testMode.
 */
interface CloudXAdapterInitParams : CloudXAdapterParams {

    /**
     * True when the network should serve test ads.
     */
    val testMode: Boolean

    val listener: CloudXAdapterInitListener

    /**
     * Additional (runtime) data
     */
    val localExtras: Map<String, Any>

    /**
     * Network settings from the server config (app id, placement id, ...).
     */
    val serverExtras: Bundle
}
