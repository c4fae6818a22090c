@file:JvmName("BidTokenRefillerKt")

package io.cloudx.sdk.internal.bid

/**
 * When [enabled], launches a refill ask through [coalescer] for each emptied slot; coalescing
 * of repeated asks belongs to the coalescer.
 */
internal fun bidTokenRefiller(
    coalescer: BidTokenCollectionCoalescer,
    enabled: Boolean,
): BidTokenRefiller = BidTokenRefiller { emptied ->
    if (enabled) {
        // No freshness check here: emptied slots are known to need a token, and duplicates are
        // absorbed by the coalescer.
        emptied.forEach { target ->
            coalescer.launch(target.network, target.adFormat, target.adUnitId, LaunchOrigin.REFILL, false)
        }
    }
}
