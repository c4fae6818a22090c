package io.cloudx.sdk.internal.bid

/**
 * Who started a background bid-token collection through [BidTokenCollectionCoalescer.launch].
 */
internal enum class LaunchOrigin {
    /** Warm-up ask by [BidTokenPrefetcher], at init or once the adapter is ready. */
    PREFETCH,

    /** Refill of a token that an auction has used up. */
    REFILL,
}
