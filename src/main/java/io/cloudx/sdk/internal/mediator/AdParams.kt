/*
 * Base for mediator parameter objects: context, server extras and logger come from the
 * constructor, while local extras are always empty and both SDK version values are fixed.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorParams

internal abstract class AdParams(
    final override val context: Context,
    final override val serverExtras: Bundle,
    final override val logger: CloudXLogger,
) : CloudXMediatorParams {
    final override val localExtras: Map<String, Any>
        get() = emptyMap()
    final override val sdkVersion: String
        get() = "4.7.0"
    final override val sdkVersionCode: Int
        get() = 4007000
}
