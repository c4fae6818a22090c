/*
 * Pairs a bid with a suspending factory that builds its adapter when called.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.Bid

internal data class RankedBid<T : CXAdapterWrapper>(
    val bid: Bid,
    val createAdapter: suspend () -> T,
)
