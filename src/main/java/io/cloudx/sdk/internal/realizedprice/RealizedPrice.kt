package io.cloudx.sdk.internal.realizedprice

/**
 * A realized price for one ad unit.
 *
 * @param cpm positive USD CPM (`RealizedPriceFeed` stores `revenue * 1000`).
 * @param precision name of the reported revenue precision, or `undefined` when none was reported.
 */
data class RealizedPrice(val cpm: Double, val precision: String)
