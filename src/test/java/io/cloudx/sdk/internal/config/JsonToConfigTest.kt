/*
 * Tests jsonToConfig. It covers the required top-level keys and their types, and the auction
 * endpoint given as a string or as an object with a "default" key. It covers optional endpoints
 * that become null when blank or absent, and the merging of repeated bidder entries with token
 * strategy, max age and timeout defaults. It also covers ad unit type mapping with per-type
 * defaults, and duplicate ad unit ids. configJson builds a minimal valid config that each test
 * extends or breaks. parsed turns a failure into an AssertionError, and assertInvalid expects
 * NETWORK_INVALID_RESPONSE.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonToConfigTest {

    /**
     * The defaults give a valid config with no bidders and no ad units. auctionEndpoint is Any so
     * tests can pass a number or an object.
     */
    private fun configJson(
        bidders: JSONArray = JSONArray(),
        adUnits: JSONArray = JSONArray(),
        auctionEndpoint: Any = "https://auction.test/bid",
    ) = JSONObject()
        .put("accountID", "acc-1")
        .put("accountName", "Account")
        .put("configPayload", "payload")
        .put("auctionEndpointURL", auctionEndpoint)
        .put("bidders", bidders)
        .put("adUnits", adUnits)

    private fun parse(json: JSONObject): CXResult<Config> = runBlocking { jsonToConfig(json.toString()) }

    /**
     * The failure's formatted message goes into the assertion so the cause of a rejection is
     * visible.
     */
    private fun parsed(json: JSONObject): Config = when (val result = parse(json)) {
        is CXResult.Success -> result.value
        is CXResult.Failure -> throw AssertionError("expected a config, got ${result.error.formattedMessage}")
    }

    private fun assertInvalid(json: String) {
        val result = runBlocking { jsonToConfig(json) }
        assertEquals(json, CloudXErrorCode.NETWORK_INVALID_RESPONSE, (result as? CXResult.Failure)?.error?.code)
    }

    /**
     * A bidder entry with networkName plus any extra fields.
     */
    private fun bidder(network: String, vararg fields: Pair<String, Any>) =
        JSONObject().put("networkName", network).apply { fields.forEach { (k, v) -> put(k, v) } }

    /**
     * An ad unit with id, name "name-<id>" and type, plus extra fields.
     */
    private fun adUnit(id: String, type: String, vararg fields: Pair<String, Any>) =
        JSONObject().put("id", id).put("name", "name-$id").put("type", type)
            .apply { fields.forEach { (k, v) -> put(k, v) } }

    @Test
    fun requiredKeysMissingOrMistypedFailTheWholeConfig() {
        // A fresh config is built for each key, so exactly one required key is missing per try.
        for (key in listOf("accountID", "accountName", "configPayload", "auctionEndpointURL", "bidders", "adUnits")) {
            assertInvalid(configJson().apply { remove(key) }.toString())
        }
        // A number for the endpoint is rejected, and so is an object without a "default" key.
        assertInvalid(configJson(auctionEndpoint = 42).toString())
        assertInvalid(configJson(auctionEndpoint = JSONObject().put("other", "x")).toString())
        // A required key inside an ad unit fails the config too.
        assertInvalid(configJson(adUnits = JSONArray().put(JSONObject().put("id", "a").put("type", "BANNER"))).toString())
        assertInvalid("not json")
    }

    @Test
    fun endpointIsAStringOrAnObjectWithDefault() {
        // A plain string endpoint is taken as it is.
        assertEquals("https://auction.test/bid", parsed(configJson()).auctionEndpointUrl)
        val asObject = configJson(auctionEndpoint = JSONObject().put("default", "https://obj.test/bid").put("b", "x"))
        // From an object endpoint only "default" is used, and the other keys are ignored.
        assertEquals("https://obj.test/bid", parsed(asObject).auctionEndpointUrl)
    }

    @Test
    fun optionalEndpointsAreNullWhenBlankOrAbsent() {
        // A blank sdkInitEndpointURL becomes null, and the absent impression endpoint is null too.
        val config = parsed(configJson().put("sdkInitEndpointURL", " ").put("sdkErrorEndpointURL", "https://e.test"))
        assertEquals(null, config.sdkInitEndpointUrl)
        assertEquals(null, config.sdkImpressionEndpointUrl)
        assertEquals("https://e.test", config.sdkErrorEndpointUrl)
    }

    @Test
    fun repeatedBidderEntriesMergeIntoOne() {
        // The meta and meta_native entries both land on AdNetwork.Meta, as the size check shows.
        val bidders = JSONArray()
            .put(bidder("meta",
                "initData" to JSONObject().put("appId", "app-1"),
                "softInitTimeoutMs" to 2000,
                "probeHosts" to JSONArray().put("a.test").put("b.test"),
                "tokenStrategy" to "afterInit",
                "tokenMaxAgeMs" to 1000))
            .put(bidder("meta_native",
                "initData" to JSONObject(),
                "softInitTimeoutMs" to 0,
                "bidRequestExtrasTimeoutMs" to 700,
                "probeHosts" to JSONArray().put(" b.test ").put("").put("c.test"),
                "tokenStrategy" to "onInitStart"))
        val config = parsed(configJson(bidders = bidders))

        val meta = config.bidders.getValue(AdNetwork.Meta)
        assertEquals(1, config.bidders.size)
        // Empty initData and non-positive timeouts inherit from the earlier entry.
        assertEquals("app-1", meta.initData.getString("appId"))
        // The second entry's softInitTimeoutMs of 0 keeps the first entry's 2000. Its 700 fills
        // bidRequestExtrasTimeoutMs, which the first entry did not set.
        assertEquals(2000L, meta.softInitTimeoutMs)
        assertEquals(700L, meta.bidRequestExtrasTimeoutMs)
        // Hosts are trimmed, blanks dropped and duplicates removed in first-seen order: a, b, then
        // " b.test " matches b and is skipped, "" is dropped, and c is added.
        assertEquals(listOf("a.test", "b.test", "c.test"), meta.probeHosts)
        // An explicit afterInit is not replaced by a later onInitStart.
        assertEquals(TokenStrategy.AFTER_INIT, meta.tokenStrategy)
        // An absent max age inherits the earlier one.
        assertEquals(1000L, meta.tokenMaxAgeMs)
    }

    @Test
    fun tokenStrategyAndMaxAgeRules() {
        // vungle goes from onInitStart to afterInit, and its max age 5000 is followed by a present
        // but invalid 0, which gives the 300,000 ms default.
        val bidders = JSONArray()
            // onInitStart upgrades to afterInit; a present but invalid max age resets to the default.
            .put(bidder("vungle", "tokenStrategy" to "onInitStart", "tokenMaxAgeMs" to 5000))
            .put(bidder("vungle", "tokenStrategy" to "afterInit", "tokenMaxAgeMs" to 0))
            // An explicit onInitStart survives a later entry without a strategy or with an unknown one.
            .put(bidder("pangle", "tokenStrategy" to "onInitStart"))
            .put(bidder("pangle", "tokenStrategy" to "sometime"))
            // No strategy and no hosts at all.
            .put(bidder("bigo", "probeHosts" to JSONArray().put(" ")))
        // pangle stays onInitStart despite the unknown "sometime". bigo has no strategy and only a
        // blank host, so it shows the defaults.
        val bidder = parsed(configJson(bidders = bidders)).bidders

        assertEquals(TokenStrategy.AFTER_INIT, bidder.getValue(AdNetwork.Vungle).tokenStrategy)
        assertEquals(300_000L, bidder.getValue(AdNetwork.Vungle).tokenMaxAgeMs)
        assertEquals(TokenStrategy.ON_INIT_START, bidder.getValue(AdNetwork.Pangle).tokenStrategy)
        val bigo = bidder.getValue(AdNetwork.Bigo)
        assertEquals(DEFAULT_TOKEN_STRATEGY, bigo.tokenStrategy)
        // A host list that is empty after dropping blanks becomes null.
        assertEquals(null, bigo.probeHosts)
        // With no values given, the timeouts default to 5000 ms for soft init and 1000 ms for bid
        // request extras.
        assertEquals(5000L, bigo.softInitTimeoutMs)
        assertEquals(1000L, bigo.bidRequestExtrasTimeoutMs)
    }

    @Test
    fun adUnitTypesMapCaseInsensitivelyAndUnknownTypesAreSkipped() {
        // Types match regardless of case ("mrec", "Interstitial"). NATIVE_REEL maps to Native, and
        // SPLASH has no mapping, so unit x is left out.
        val adUnits = JSONArray()
            .put(adUnit("b", "BANNER", "bannerRefreshRateMs" to 15_000))
            .put(adUnit("m", "mrec", "bannerAutoRefreshDisabled" to true))
            .put(adUnit("i", "Interstitial", "showTimeoutMs" to 5_000))
            .put(adUnit("r", "REWARDED", "rewardAmount" to 10, "rewardCurrency" to "coins"))
            .put(adUnit("o", "APP_OPEN"))
            .put(adUnit("n", "NATIVE"))
            .put(adUnit("nr", "NATIVE_REEL"))
            .put(adUnit("x", "SPLASH"))
        val units = parsed(configJson(adUnits = adUnits)).adUnits

        assertEquals(setOf("b", "m", "i", "r", "o", "n", "nr"), units.keys)
        val banner = units.getValue("b") as Config.AdUnit.AdView.Banner
        // bannerRefreshRateMs becomes refreshRateMillis, and autoRefreshDisabled defaults to
        // false.
        assertEquals(15_000, banner.refreshRateMillis)
        assertEquals(false, banner.autoRefreshDisabled)
        assertEquals(true, (units.getValue("m") as Config.AdUnit.AdView.MREC).autoRefreshDisabled)
        // showTimeoutMs becomes showConfirmationTimeoutMillis. Without it, the rewarded unit gets
        // 30,000 ms.
        assertEquals(5_000, (units.getValue("i") as Config.AdUnit.Interstitial).showConfirmationTimeoutMillis)
        val rewarded = units.getValue("r") as Config.AdUnit.Rewarded
        assertEquals(10, rewarded.reward.amount)
        assertEquals("coins", rewarded.reward.label)
        assertEquals(30_000, rewarded.showConfirmationTimeoutMillis)
        assertTrue(units.getValue("o") is Config.AdUnit.AppOpen)
        assertTrue(units.getValue("n") is Config.AdUnit.Native)
        assertTrue(units.getValue("nr") is Config.AdUnit.Native)
    }

    @Test
    fun adUnitDefaultsAndDuplicateIds() {
        // Two entries share the id "a": a banner first, then an interstitial.
        val adUnits = JSONArray()
            .put(adUnit("a", "BANNER"))
            .put(adUnit("a", "INTERSTITIAL", "cacheTtlMs" to -5, "bidRequestMaxRetries" to 3))
        val unit = parsed(configJson(adUnits = adUnits)).adUnits.getValue("a")

        // The last entry with an id wins.
        assertTrue(unit is Config.AdUnit.Interstitial)
        // Without values, the bid response and adapter load timeouts both default to 10,000 ms.
        assertEquals(10_000, unit.bidResponseTimeoutMillis)
        assertEquals(10_000, unit.adapterLoadTimeoutMillis)
        assertEquals(3, unit.bidRequestMaxRetries)
        // A negative cacheTtlMs of -5 comes out as 0.
        assertEquals(0, unit.cacheTtlMs)
    }
}
