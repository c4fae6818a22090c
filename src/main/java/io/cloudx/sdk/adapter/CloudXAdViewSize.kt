package io.cloudx.sdk.adapter

/**
 * Size of a banner-kind ad view in dp; the constants below are the sizes the SDK requests.
 */
class CloudXAdViewSize(
    /**
     * Width in dp.
     */
    val w: Int,
    /**
     * Height in dp.
     */
    val h: Int
) {

    /**
     * Formats as width x height, e.g. "320x50" for standard.
     */
    override fun toString() = "${w}x$h"

    /**
     * Shared instances; the class does not override equals, so two equal sizes are different
     * objects.
     */
    companion object {

        /**
         * Standard banner, 320x50.
         */
        @JvmStatic
        val standard: CloudXAdViewSize = CloudXAdViewSize(320, 50)

        /**
         * Medium rectangle, 300x250.
         */
        @JvmStatic
        val MREC: CloudXAdViewSize = CloudXAdViewSize(300, 250)
    }
}
