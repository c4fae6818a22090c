/*
 * Tests highestPlaintextBid, the on-device pick among arbiter bids, without a backend. Prices are
 * compared per impression, with PubMatic's price read as a CPM. AdMob and GAM bids take a manual
 * price or, failing that, a price from the RealizedPriceStore. Bids with no usable price are
 * skipped, and an all-skipped list gives null.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.realizedprice.RealizedPrice
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CloudXArbiterFallbackTest {

    /** Realized prices, as the feed stores them: USD CPM. */
    private class Store(private val prices: Map<String, Double>) : RealizedPriceStore {
        /**
         * store discards writes, so only the map given to the constructor can be read; get and
         * entries report each price with exact precision.
         */
        override fun store(adUnitId: String, cpm: Double, precision: String?) = Unit
        override fun get(adUnitId: String): RealizedPrice? = prices[adUnitId]?.let { RealizedPrice(it, "exact") }
        override fun entries(): Map<String, RealizedPrice> = prices.mapValues { RealizedPrice(it.value, "exact") }
    }

    /**
     * Builds a bid directly with only its revenue varied, so the tests can give it values such as
     * NaN or infinity.
     */
    private fun cloudX(revenue: Double) = CXArbiterBid("unit", "cloudx", null, revenue, "", "", null, null)

    @Test
    fun pubMaticPriceIsACpm() {
        // As a CPM, 1.0 is 0.001 per impression and loses to the custom 0.5, while 600.0 is 0.6
        // and beats it.
        val pubMatic = CloudXArbiterBid.pubmatic(price = 1.0)
        val custom = CloudXArbiterBid.custom("Max", "net", 0.5, CloudXArbiterPrecision.EXACT)
        assertSame(custom, listOf(pubMatic, custom).highestPlaintextBid())
        val bigPubMatic = CloudXArbiterBid.pubmatic(price = 600.0)
        assertSame(bigPubMatic, listOf(custom, bigPubMatic).highestPlaintextBid())
    }

    @Test
    fun googleBidsUseTheManualPriceElseTheLastRealizedCpm() {
        val levelPlay = CloudXArbiterBid.levelPlay("ironsource", 0.002, "exact")
        val adMob = CloudXArbiterBid.adMob("admob-unit")
        val gam = CloudXArbiterBid.gam("gam-unit", manualRevenuePerImpressionUSD = 0.001)
        // Without a store the AdMob bid can't be priced.
        assertSame(levelPlay, listOf(adMob, gam, levelPlay).highestPlaintextBid())
        // 3.0 CPM = 0.003 per impression.
        val store = Store(mapOf("admob-unit" to 3.0, "gam-unit" to 9.0))
        // AdMob's stored price, 0.003 per impression, beats LevelPlay's 0.002; GAM stays at its
        // manual 0.001 even though the store holds 9.0 for it.
        assertSame(adMob, listOf(adMob, gam, levelPlay).highestPlaintextBid(store))
        // The manual price wins over the stored one.
        assertSame(levelPlay, listOf(gam, levelPlay).highestPlaintextBid(store))
    }

    @Test
    fun unpriceableBidsGiveNullAndEqualPricesKeepTheEarlierBid() {
        assertNull(emptyList<CloudXArbiterBid>().highestPlaintextBid())
        assertNull(listOf(CloudXArbiterBid.adMob("a"), cloudX(Double.NaN)).highestPlaintextBid())
        val first = cloudX(0.01)
        val second = cloudX(0.01)
        // The infinite revenue is never picked, and of the two equal 0.01 bids the first in the
        // list wins.
        assertSame(first, listOf(first, second, cloudX(Double.POSITIVE_INFINITY)).highestPlaintextBid())
    }
}
