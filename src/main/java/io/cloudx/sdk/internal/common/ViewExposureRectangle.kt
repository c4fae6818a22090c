package io.cloudx.sdk.internal.common

/**
 * The visible part of an ad view (see [ViewExposure]), in the view's own pixel coordinates.
 */
internal data class ViewExposureRectangle(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
) {
    /**
     * Being a data class, any zero-sized rectangle at the origin equals None under ==.
     */
    companion object {
        /**
         * Nothing visible: an empty rectangle at the origin.
         */
        val None = ViewExposureRectangle(0, 0, 0, 0)
    }
}
