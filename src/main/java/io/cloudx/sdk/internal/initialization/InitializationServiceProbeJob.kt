/*
 * Runs the bidder reachability probe by giving the store and the per-network host lists to the
 * service's runProbe.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.httpclient.BidderReachabilityStore

/**
 * Runs the bidder reachability probe against the given hosts.
 */
private class InitializationServiceProbeJob(
    private val service: InitializationService,
    private val bidderReachabilityStore: BidderReachabilityStore,
    private val bidderProbeHosts: Map<AdNetwork, List<String>>,
) {
    /**
     * Returns Unit, so the probe's effect shows only through what runProbe does with
     * bidderReachabilityStore.
     */
    suspend fun run() {
        service.runProbe(bidderReachabilityStore, bidderProbeHosts)
    }
}
