package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.util.CXResult

/**
 * Null means no override is configured and the real request is made; a result replaces the
 * auction's response.
 */
internal interface BidResponseOverrideLoader {
    suspend fun loadBidResponseOverride(): CXResult<String>?
}
