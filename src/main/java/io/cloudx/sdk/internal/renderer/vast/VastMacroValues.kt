package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/** Actual values for substituting dynamic VAST macros at fire time. */
internal data class VastMacroValues(
    val contentPlayhead: Duration?,
    val assetUri: String?,
    val errorCode: Int?,
)
