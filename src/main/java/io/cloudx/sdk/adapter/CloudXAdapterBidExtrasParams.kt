package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat

/**
 * Inputs of provideExtras: the shared params plus ad unit, format and extras.
 */
interface CloudXAdapterBidExtrasParams : CloudXAdapterParams {

    /**
     * CloudX ad unit ID the bid request is made for.
     */
    val adUnitId: String

    val adFormat: CloudXAdFormat

    /**
     * The single place provideExtras reports its outcome.
     */
    val listener: CloudXAdapterBidExtrasListener

    /**
     * Additional (runtime) data
     */
    val localExtras: Map<String, Any>

    /**
     * Network settings from the server config (app id, placement id, ...).
     */
    val serverExtras: Bundle
}
