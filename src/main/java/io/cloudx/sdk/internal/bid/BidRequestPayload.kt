package io.cloudx.sdk.internal.bid

/**
 * Bid request body string and the token slots keyed for refill enqueue.
 */
internal data class BidRequestPayload(
    val bodyJson: String,
    val emptiedTokenSlots: Set<BidTokenRefillTarget> = emptySet(),
)
