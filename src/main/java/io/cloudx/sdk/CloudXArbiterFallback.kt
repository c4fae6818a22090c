package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore

/**
 * Local fallback of the arbiter: the bid with the highest plaintext price, in USD per impression,
 * or null when no bid can be priced locally. On equal prices the earlier bid wins.
 *
 * AdMob and GAM bids are priced by their manual revenue, else by the last realized price that
 * [realizedPriceStore] holds for their ad unit; without either they cannot be priced.
 */
internal fun List<CloudXArbiterBid>.highestPlaintextBid(
    realizedPriceStore: RealizedPriceStore? = null,
): CloudXArbiterBid? = this
    .mapNotNull { bid -> bid.plaintextRevenueUsd(realizedPriceStore)?.let { bid to it } }
    .maxByOrNull { it.second }
    ?.first

/**
 * Non-finite values are dropped; NaN compares above every number in maxByOrNull, so without this a
 * NaN bid would win. A PubMatic price of 2.5 gives 0.0025 per impression.
 */
private fun CloudXArbiterBid.plaintextRevenueUsd(realizedPriceStore: RealizedPriceStore?): Double? =
    when (this) {
        is CXArbiterBid -> revenue
        is LevelPlayBid -> revenue
        is CustomBid -> revenuePerImpressionUSD
        // PubMatic reports its bid price as a CPM.
        is PubMaticBid -> price / IMPRESSIONS_PER_CPM
        is AdMobBid -> manualRevenuePerImpressionUSD ?: realizedPriceStore.revenueUsdFor(adUnitId)
        is GamBid -> manualRevenuePerImpressionUSD ?: realizedPriceStore.revenueUsdFor(adUnitId)
        else -> null
    }?.takeIf { it.isFinite() }

/** The stored realized price is a CPM (revenue * 1000). */
private fun RealizedPriceStore?.revenueUsdFor(adUnitId: String): Double? =
    this?.get(adUnitId)?.cpm?.div(IMPRESSIONS_PER_CPM)

/**
 * Converts a CPM into a per-impression price, so a CPM of 1.2 becomes 0.0012.
 */
private const val IMPRESSIONS_PER_CPM = 1000.0
