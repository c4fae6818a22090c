package io.cloudx.sdk.adapter

import android.content.Context
import io.cloudx.sdk.CloudXLogger

/**
 * Shared inputs for every adapter call; each kind of params adds its own extras.
 */
interface CloudXAdapterParams {

    val context: Context

    /**
     * Numeric SDK version, comparable with an adapter's minimumSdkVersionCode.
     */
    val sdkVersionCode: Int

    val sdkVersion: String

    val logger: CloudXLogger
}
