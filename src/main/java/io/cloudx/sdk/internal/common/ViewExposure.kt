package io.cloudx.sdk.internal.common

/**
 * One snapshot of how much of an ad view is on screen (see [ViewabilityTracker]). The rectangle is
 * in the view's own (unrotated) coordinates.
 */
internal data class ViewExposure(
    val exposedPercentage: Float,
    val visibleRectangle: ViewExposureRectangle,
) {
    companion object {
        /**
         * Used when nothing of the view is on screen: zero percent and an empty rectangle.
         */
        val none = ViewExposure(0f, ViewExposureRectangle.None)
    }
}
