package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.TokenStrategy

/**
 * Collects bidder tokens in the background, ahead of the auctions that need them.
 *
 * Two hooks mirror [TokenStrategy]:
 * - [onInitTriggered]: asks ON_INIT_START networks when init is triggered.
 * - [onAdapterReady]: asks AFTER_INIT networks once their adapter has finished init.
 *
 * [backgroundTarget] maps a network to the (adUnitId, adFormat) a background
 * ask warms for, or null when the network has no background target.
 *
 * Both ask through [coalescer] (origin [LaunchOrigin.PREFETCH]).
 */
internal class BidTokenPrefetcher(
    private val coalescer: BidTokenCollectionCoalescer,
    private val prefetchEnabled: Boolean,
    private val strategyFor: (AdNetwork) -> TokenStrategy,
    private val backgroundTarget: (AdNetwork) -> Pair<String, CloudXAdFormat>?,
    private val hasFreshToken: (AdNetwork, String, CloudXAdFormat) -> Boolean = { _, _, _ -> false },
) {
    private val logger = CXLogger.forComponent("BidTokenPrefetcher")

    /** Asks ON_INIT_START [network]'s token in the background. */
    fun onInitTriggered(network: AdNetwork) {
        if (!prefetchEnabled) {
            logger.i("Token prefetch is disabled, no token collection at init for $network")
            return
        }
        // Each network is claimed by exactly one hook: ON_INIT_START here, AFTER_INIT in
        // onAdapterReady, so none is asked twice.
        val strategy = strategyFor(network)
        if (strategy != TokenStrategy.ON_INIT_START) {
            logger.i("$network is afterInit, no token collection at init")
            return
        }
        // A network with no background target is skipped rather than asked with some default ad
        // unit.
        val (adUnitId, adFormat) = backgroundTarget(network) ?: run {
            logger.i("No background token target for $network, skipping init warm")
            return
        }
        // Going through the coalescer means an ask already in flight for the same slot is not
        // duplicated.
        coalescer.launch(network, adFormat, adUnitId, origin = LaunchOrigin.PREFETCH)
    }

    /** Asks AFTER_INIT [network]'s token once its adapter is ready, skip-if-fresh. */
    fun onAdapterReady(network: AdNetwork) {
        // The disabled check comes first so no strategy or target lookup runs when prefetch is
        // off.
        if (!prefetchEnabled) {
            logger.i("Token prefetch is disabled, no token collection at ready for $network")
            return
        }
        val strategy = strategyFor(network)
        if (strategy != TokenStrategy.AFTER_INIT) {
            logger.i("$network was asked at init trigger, no token collection at ready")
            return
        }
        val (adUnitId, adFormat) = backgroundTarget(network) ?: run {
            logger.i("No background token target for $network, skipping ready warm")
            return
        }
        // Checked only here, because at init trigger nothing can have been stored yet; the default
        // predicate says never fresh, so every ready network is asked.
        if (hasFreshToken(network, adUnitId, adFormat)) {
            logger.i("Fresh token already stored for $network/$adFormat/$adUnitId, not asking")
            return
        }
        coalescer.launch(network, adFormat, adUnitId, origin = LaunchOrigin.PREFETCH)
    }
}
