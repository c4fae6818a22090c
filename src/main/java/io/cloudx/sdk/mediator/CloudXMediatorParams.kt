/*
 * Shared base for the init, privacy and per-format creation params, so every mediator receives the
 * same context, extras, version and logger.
 */
package io.cloudx.sdk.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger

interface CloudXMediatorParams {

    val context: Context

    val localExtras: Map<String, Any>

    val serverExtras: Bundle

    val sdkVersionCode: Int

    val sdkVersion: String

    val logger: CloudXLogger
}
