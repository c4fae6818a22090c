package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType

/**
 * How AppLovin takes part in this session, as the config references it, in one of two modes:
 *  - Auction: AppLovin is a bidder of the SDK's own auction ([Config.bidders]);
 *  - Orchestrator: the AppLovin mediator is declared ([Config.mediators]) and run by the ad units'
 *    load plans and post-bid.
 *
 * The two modes exclude each other: when both are referenced, both are disabled, so [bidders]
 * and [mediators] are what initialization actually starts.
 */
internal class AppLovinInitializationConfig(
    /** Bidders to initialize; without AppLovin when both modes are referenced. */
    val bidders: Map<AdNetwork, Config.Bidder>,
    /** Mediators to initialize; without the AppLovin mediator when both modes are referenced. */
    val mediators: List<Config.Mediator>,
    val isAuctionReferenced: Boolean,
    val isOrchestratorReferenced: Boolean,
    /** Ad units whose load plan or post-bid goes through the AppLovin mediator. */
    val orchestratedAdUnitIds: List<String>,
) {
    /**
     * When true, initialization drops AppLovin from both the bidders and the mediators, so neither
     * mode runs.
     */
    val hasAppLovinModeConflict: Boolean
        get() = isAuctionReferenced && isOrchestratorReferenced
}

/**
 * Warnings about the AppLovin set-up, one message per problem; empty when there is none.
 */
internal fun AppLovinInitializationConfig.diagnostics(): List<String> = buildList {
    // A declared mediator that no load plan or post-bid uses is initialized for nothing.
    if (isOrchestratorReferenced && orchestratedAdUnitIds.isEmpty()) {
        add("AppLovin mediator is declared but no ad unit load plan or post-bid references it")
    }
    // Orchestrated units lose their AppLovin attempts because the conflict removes the mediator
    // they route through.
    if (hasAppLovinModeConflict && orchestratedAdUnitIds.isNotEmpty()) {
        add("AppLovin attempts of ad units ${orchestratedAdUnitIds.joinToString()} will not run: AppLovin mediator disabled")
    }
}

/**
 * A placement on which AppLovin runs its own auction: ILRD events on it carry no CloudX auction.
 */
internal data class AppLovinAuctionPlacement(
    val format: AdType,
    val id: String,
)

internal fun Config.appLovinInitializationConfig(): AppLovinInitializationConfig {
    val isAuctionReferenced = AdNetwork.AppLovin in bidders
    val isOrchestratorReferenced = mediators.any { it.mediatorName == APPLOVIN }
    val conflict = isAuctionReferenced && isOrchestratorReferenced
    /**
     * Collected whether or not there is a conflict, so diagnostics can name the units a conflict
     * affects.
     */
    val orchestratedAdUnitIds = adUnits.values
        .filter { adUnit -> adUnit.loadPlan.referencesAppLovin() }
        .map { it.id }
    /**
     * On conflict only the AppLovin entries are removed; other bidders and mediators pass through
     * unchanged.
     */
    return AppLovinInitializationConfig(
        bidders = if (conflict) bidders - AdNetwork.AppLovin else bidders,
        mediators = if (conflict) mediators.filter { it.mediatorName != APPLOVIN } else mediators,
        isAuctionReferenced = isAuctionReferenced,
        isOrchestratorReferenced = isOrchestratorReferenced,
        orchestratedAdUnitIds = orchestratedAdUnitIds,
    )
}

/**
 * In Auction mode the SDK's ad units are the placements AppLovin auctions: one per ad unit with a
 * known format. Empty when AppLovin is not a bidder.
 */
internal fun Config.appLovinAuctionPlacements(): Set<AppLovinAuctionPlacement> {
    if (AdNetwork.AppLovin !in bidders) return emptySet()
    // Ids are trimmed, and the result is a Set, so two units with the same format and the same
    // trimmed id give one placement.
    return adUnits.values.mapNotNull { adUnit ->
        adUnit.toAdType()?.let { AppLovinAuctionPlacement(it, adUnit.id.trim()) }
    }.toSet()
}

/**
 * A null load plan references nothing; a post-bid or any group mediator named AppLovin counts.
 */
private fun Config.LoadPlan?.referencesAppLovin(): Boolean {
    if (this == null) return false
    return postBid?.mediatorName == APPLOVIN ||
        groups.any { group -> group.mediators.any { it.mediatorName == APPLOVIN } }
}

private const val APPLOVIN = "applovin"
