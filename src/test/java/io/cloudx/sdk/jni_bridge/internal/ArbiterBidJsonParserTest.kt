/*
 * Feeds JSON arrays to ArbiterBidJsonParser.parse and checks the bid type built for each platform
 * name and how blank or missing fields are normalized. It also checks that invalid entries are
 * dropped one at a time while the rest survive. A top level that is not an array yields an empty
 * list rather than an exception.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.AdMobBid
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.CustomBid
import io.cloudx.sdk.GamBid
import io.cloudx.sdk.LevelPlayBid
import io.cloudx.sdk.PubMaticBid
import io.cloudx.sdk.internal.CXArbiterBid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArbiterBidJsonParserTest {

    @Test
    fun eachPlatformBuildsItsOwnBid() {
        // Platform names match in any letter case, as the mixed-case entries here show.
        val bids = ArbiterBidJsonParser.parse("""[
            {"platform":"cloudx","adFormat":"banner","adUnitId":"u1","networkName":"meta","networkPlacement":"",
             "revenue":0.02,"adValues":{"auction_payload":"ap","bid_payload":" ","arbiter_bid_payload":"abp"}},
            {"platform":"LevelPlay","networkName":"ironsource","revenue":0.01,"precision":"BID","extras":{"k":"v","":"x","blank":" ","nil":null}},
            {"platform":"PUBMATIC","price":1.5},
            {"platform":"CUSTOM","platformName":"Max","revenuePerImpressionUSD":0.03,"precision":" Estimated "},
            {"platform":"Gam","adUnitId":"g1","networkName":" ","manualRevenuePerImpressionUSD":null},
            {"platform":"ADMOB","adUnitId":"a1","manualRevenuePerImpressionUSD":0.004}
        ]""")

        assertEquals(
            listOf(CloudXArbiterPlatform.CLOUDX, CloudXArbiterPlatform.LEVELPLAY, CloudXArbiterPlatform.PUBMATIC,
                CloudXArbiterPlatform.CUSTOM, CloudXArbiterPlatform.GAM, CloudXArbiterPlatform.ADMOB),
            bids.map { it.platform },
        )
        val cloudX = bids[0] as CXArbiterBid
        assertEquals("u1", cloudX.adUnitId)
        // An empty networkPlacement becomes null.
        assertEquals(null, cloudX.networkPlacement)
        assertEquals(0.02, cloudX.revenue, 0.0)
        assertEquals("ap", cloudX.auctionPayload)
        // Blank ad values are dropped, so the bid payload falls back to empty.
        assertEquals("", cloudX.bidPayload)
        assertEquals("abp", cloudX.arbiterBidPayload)

        val levelPlay = bids[1] as LevelPlayBid
        assertEquals("BID", levelPlay.precision)
        // Extras keep only pairs with a non-blank key and a non-blank, non-null value, so the
        // empty key, the blank value and the null are dropped.
        assertEquals(mapOf("k" to "v"), levelPlay.extras)
        // A missing partnerName stays null.
        assertEquals(null, (bids[2] as PubMaticBid).partnerName)
        val custom = bids[3] as CustomBid
        assertEquals("Max", custom.platformName)
        // For CUSTOM, a missing networkName becomes an empty string.
        assertEquals("", custom.networkName)
        // Precision is trimmed and matched without regard to case: " Estimated " maps to
        // ESTIMATED.
        assertEquals(CloudXArbiterPrecision.ESTIMATED, custom.precision)
        val gam = bids[4] as GamBid
        // A blank networkName falls back to the platform's own lowercase name, and a missing one
        // does the same for ADMOB below.
        assertEquals("gam", gam.networkName)
        // An explicit JSON null for the manual revenue stays null.
        assertEquals(null, gam.manualRevenuePerImpressionUSD)
        val adMob = bids[5] as AdMobBid
        assertEquals("admob", adMob.networkName)
        assertEquals(0.004, adMob.manualRevenuePerImpressionUSD!!, 0.0)
    }

    @Test
    fun badEntriesAreSkippedOneByOne() {
        // The entries are rejected for these faults: not being objects, an unknown or missing
        // platform, an unknown ad format, and CLOUDX without revenue. The rest are CUSTOM with a
        // blank platformName or an unknown precision, GAM with a blank adUnitId, ADMOB with a
        // non-numeric revenue, and LEVELPLAY without a precision.
        val bids = ArbiterBidJsonParser.parse("""[
            null, 3, "x",
            {"platform":"unknown","price":1},
            {"price":1},
            {"platform":"CLOUDX","adFormat":"SPLASH","adUnitId":"u","networkName":"n","revenue":1},
            {"platform":"CLOUDX","adFormat":"MREC","adUnitId":"u","networkName":"n"},
            {"platform":"CUSTOM","platformName":"  ","revenuePerImpressionUSD":1,"precision":"exact"},
            {"platform":"CUSTOM","platformName":"P","revenuePerImpressionUSD":1,"precision":"roughly"},
            {"platform":"GAM","adUnitId":" "},
            {"platform":"ADMOB","adUnitId":"a","manualRevenuePerImpressionUSD":"lots"},
            {"platform":"LEVELPLAY","networkName":"n","revenue":1},
            {"platform":"PUBMATIC","price":2.0,"partnerName":"p"}
        ]""")
        assertEquals(1, bids.size)
        // Only the last entry survives, so each bad entry costs only itself.
        assertEquals("p", (bids.single() as PubMaticBid).partnerName)
    }

    @Test
    fun topLevelThatIsNotAnArrayGivesNoBids() {
        for (json in listOf("{}", "", "not json")) {
            // An object, empty text and plain text all give an empty list without throwing.
            assertTrue(json, ArbiterBidJsonParser.parse(json).isEmpty())
        }
    }
}
