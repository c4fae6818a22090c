/*
 * Supplies no bid response override: loadBidResponseOverride always returns null.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context

import io.cloudx.sdk.internal.util.CXResult

internal class ConfigurableBidResponseOverrideLoader(context: Context) :
    BidResponseOverrideLoader {
    override suspend fun loadBidResponseOverride(): CXResult<String>? {
        return null
    }
}
