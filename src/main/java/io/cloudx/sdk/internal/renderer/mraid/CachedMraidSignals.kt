package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.common.ViewExposure

/**
 * The last viewability and exposure values that were computed; [reset] clears both together.
 */
internal class CachedMraidSignals {
    /**
     * Null means no value has been computed since creation or the last reset.
     */
    var lastViewability: Boolean? = null
    var lastExposure: ViewExposure? = null

    fun reset() {
        lastViewability = null
        lastExposure = null
    }
}
