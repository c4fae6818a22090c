package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector

/**
 * Holds the bid-request extras collector and the per-network extras
 * providers once they are wired. Until then the collector stays null and
 * the providers map stays empty.
 */
internal class BidTokenWiringSeam {
    /**
     * Both fields are volatile, so a reader sees a whole published value, but the collector and
     * providers are set separately and can be observed out of step.
     */
    @Volatile var collector: AdapterBidRequestExtrasCollector? = null
    /** Per-network extras providers. */
    @Volatile var providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider> = emptyMap()
}
