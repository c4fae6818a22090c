package io.cloudx.sdk.internal.ads

/**
 * Identifies how an ad was obtained.
 */
internal enum class AdOrigin {
    /**
     * Ad obtained through a CloudX auction bid.
     */
    CLOUDX_AUCTION,
    /**
     * Ad obtained from a mediator outside the CloudX auction.
     */
    EXTERNAL_MEDIATOR,
}
