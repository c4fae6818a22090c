/*
 * Receives the result of setting up a network SDK.
 */
package io.cloudx.sdk.adapter

import io.cloudx.sdk.CloudXError

interface CloudXAdapterInitListener {

    fun onInitialized()

    fun onInitializationFailed(error: CloudXError)
}
