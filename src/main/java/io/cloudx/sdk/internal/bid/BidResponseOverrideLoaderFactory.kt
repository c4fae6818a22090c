/*
 * Always builds the configurable override loader for the given context.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context

internal object BidResponseOverrideLoaderFactory {
    fun create(context: Context): BidResponseOverrideLoader {
        return ConfigurableBidResponseOverrideLoader(context)
    }
}
