package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXError

/**
 * Error callback shared by every ad adapter listener.
 */
interface CloudXAdapterErrorListener {

    /**
     * Reports a load or show failure; extraInfo is optional network data.
     */
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}
