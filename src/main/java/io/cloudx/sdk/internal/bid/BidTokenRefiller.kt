package io.cloudx.sdk.internal.bid

/**
 * Called after a bid request is sent, with the token slots the compose pass treated as needing
 * a fresh bidder token.
 */
internal fun interface BidTokenRefiller {
    /**
     * Called once per sent request; an empty set is legal and launches nothing.
     */
    fun onBidRequestSent(emptied: Set<BidTokenRefillTarget>)
}
