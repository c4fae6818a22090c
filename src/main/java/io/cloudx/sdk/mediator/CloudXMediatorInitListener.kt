/*
 * Receives the result of a mediator initializer's initialize call: success or failure, each with
 * extras.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import io.cloudx.sdk.CloudXError

interface CloudXMediatorInitListener {

    fun onInitialized(extras: Bundle)

    fun onInitializationFailed(error: CloudXError, extras: Bundle)
}
