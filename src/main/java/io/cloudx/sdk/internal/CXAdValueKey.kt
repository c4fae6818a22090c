package io.cloudx.sdk.internal

/**
 * String keys under which auction and bid payloads are stored; the values must stay as written,
 * since readers look them up by these exact names.
 */
internal object CXAdValueKey {
    /**
     * Value name: auction_payload
     */
    const val AUCTION_PAYLOAD = "auction_payload"

    /**
     * Value name: bid_payload
     */
    const val BID_PAYLOAD = "bid_payload"

    /**
     * Value name: arbiter_auction_payload
     */
    const val ARBITER_AUCTION_PAYLOAD = "arbiter_auction_payload"


    /**
     * Value name: arbiter_bid_payload
     */
    const val ARBITER_BID_PAYLOAD = "arbiter_bid_payload"
}
