package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.util.CXResult

/**
 * A failure result means no override is available, not that the auction itself failed.
 */
internal interface BidResponseOverrideLoader {
    suspend fun loadBidResponseOverride(): CXResult<String>
}
