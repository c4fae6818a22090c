package io.cloudx.sdk.adapter

import android.os.Bundle

/**
 * Parameters handed to an adapter factory; extends CloudXAdapterParams with ad unit and bid
 * markup.
 */
interface CloudXAdapterFactoryParams : CloudXAdapterParams {

    /**
     * CloudX ad unit ID
     */
    val adUnitId: String

    val adm: String

    /**
     * Additional (runtime) data
     */
    val localExtras: Map<String, Any>

    val serverExtras: Bundle
}
