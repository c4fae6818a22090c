package io.cloudx.sdk.internal.realizedprice

/**
 * Stores latest known realized prices by ad unit, keyed by `adUnitId` with a positive USD CPM
 * observation and the reported `precision` as metadata.
 */
interface RealizedPriceStore {
    /**
     * Stores the latest [cpm] observation for [adUnitId]. [cpm] is already scaled to USD CPM by
     * [RealizedPriceFeed] (`revenue * 1000`), with the [precision] signal preserved when present.
     */
    fun store(adUnitId: String, cpm: Double, precision: String?)

    /** Returns the latest known observation for [adUnitId], or null if absent/invalid. */
    fun get(adUnitId: String): RealizedPrice?

    /** Snapshot of the latest observation for every stored ad-unit. */
    fun entries(): Map<String, RealizedPrice>
}
