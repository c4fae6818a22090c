package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger

/**
 * Shared inputs for every adapter call, carrying both local and server extras.
 */
interface CloudXAdapterParams {

    val context: Context

    /**
     * Additional (runtime) data
     */
    val localExtras: Map<String, Any>

    /**
     * Network settings from the server config (app id, placement id, ...).
     */
    val serverExtras: Bundle

    val sdkVersionCode: Int

    val sdkVersion: String

    val logger: CloudXLogger
}
