/*
 * Dispatches each array element by its upper-cased platform string to one per-platform reader, and
 * that reader builds the bid through the matching CloudXArbiterBid factory. Each reader wraps its
 * own field reads in runCatching and returns null on any exception, so the outer runCatching in
 * parse only sees errors from reading the array itself. The readers share parseExtras and
 * parseStringMap to flatten a nested object into a string map. The object keeps no state besides
 * its logger.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses a JSON array of arbiter bids into a `List<`[CloudXArbiterBid]`>`.
 *
 * Each entry carries a `platform` discriminator. Entries with unknown
 * `platform` values are skipped (one bad entry cannot reject the whole
 * auction), malformed entries are skipped as well, and a top-level JSON parse
 * failure yields an empty list.
 */
internal object ArbiterBidJsonParser {

    private val logger: CloudXLogger =
        CXLogger.forComponent("ArbiterBidJsonParser")

    /**
     * Per-bid failures never reach this runCatching, because each reader catches its own. What
     * lands here is mainly the JSONArray constructor rejecting input that is not an array, such as
     * "{}" or "", which gives an empty list.
     */
    internal fun parse(json: String): List<CloudXArbiterBid> = runCatching {
        val array = JSONArray(json)
        buildList {
            for (i in 0 until array.length()) {
                // optJSONObject returns null for an element that is not an object, such as a
                // number, string or nested array. With "[{...}, 5]", index 1 is logged and
                // skipped. continue works inside run because run is inline.
                val obj = array.optJSONObject(i) ?: run {
                    logger.w("arbiter: skipping non-object entry at index $i")
                    continue
                }
                // A null from parseBid means the entry was already logged, so it is dropped. The
                // result can be shorter than the input but keeps the input order.
                parseBid(obj)?.let(::add)
            }
        }
    }.getOrElse { e ->
        logger.w("arbiter: failed to parse top-level JSON: ${e.message}")
        emptyList()
    }

    private fun parseBid(obj: JSONObject): CloudXArbiterBid? {
        // Matching ignores case, so "levelPlay" becomes "LEVELPLAY". A missing platform key reads
        // as an empty string and lands in the else branch.
        val platform = obj.optString("platform").uppercase()
        return when (platform) {
            "CLOUDX" -> parseCloudXBid(obj)
            "LEVELPLAY" -> parseLevelPlayBid(obj)
            "PUBMATIC" -> parsePubMaticBid(obj)
            "CUSTOM" -> parseCustomBid(obj)
            "GAM" -> parseGamBid(obj)
            "ADMOB" -> parseAdMobBid(obj)
            else -> {
                logger.w("arbiter: skipping bid with unknown platform: $platform")
                null
            }
        }
    }

    /**
     * Parses a resolved CloudX display bid from a flat object:
     * `{platform, adFormat, adUnitId, networkName, networkPlacement, placement,
     * revenue, adValues}`.
     */
    private fun parseCloudXBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        val adFormatName = obj.getString("adFormat")
        val adFormat = parseAdFormat(adFormatName)
            ?: error("unknown adFormat: $adFormatName")
        // The anonymous object's property initializers run at construction. A missing adUnitId,
        // networkName or revenue therefore throws here, inside runCatching, and not later when a
        // caller reads the property.
        val ad = object : CloudXAd {
            override val adFormat: CloudXAdFormat = adFormat
            override val adUnitId: String = obj.getString("adUnitId")
            // A missing or empty placement becomes null, not an empty string; networkPlacement
            // below follows the same rule.
            override val placement: String? = obj.optString("placement").takeIf { it.isNotEmpty() }
            override val networkName: String = obj.getString("networkName")
            override val networkPlacement: String? =
                obj.optString("networkPlacement").takeIf { it.isNotEmpty() }
            override val revenue: Double = obj.getDouble("revenue")
            override val adValues: Map<String, String> = parseStringMap(obj, "adValues")
        }
        CloudXArbiterBid.cloudX(ad)
    }.getOrElse { e ->
        logger.w("arbiter: skipping malformed CLOUDX bid: ${e.message}")
        null
    }

    /**
     * Parses a LevelPlay bid: reads `{networkName, revenue, precision, extras}`
     * from the flattened object.
     */
    private fun parseLevelPlayBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        val networkName = obj.getString("networkName")
        val revenue = obj.getDouble("revenue")
        val precision = obj.getString("precision")
        val extras = parseExtras(obj)
        CloudXArbiterBid.levelPlay(
            networkName = networkName,
            revenue = revenue,
            precision = precision,
            extras = extras,
        )
    }.getOrElse { e ->
        logger.w("arbiter: skipping malformed LEVELPLAY bid: ${e.message}")
        null
    }

    /**
     * Parses a PubMatic bid: reads `{price, partnerName, extras}` from the
     * flattened object.
     */
    private fun parsePubMaticBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        val price = obj.getDouble("price")
        val partnerName = obj.optString("partnerName").takeIf { it.isNotEmpty() }
        val extras = parseExtras(obj)
        CloudXArbiterBid.pubmatic(
            price = price,
            partnerName = partnerName,
            extras = extras,
        )
    }.getOrElse { e ->
        logger.w("arbiter: skipping malformed PUBMATIC bid: ${e.message}")
        null
    }

    /**
     * Parses a CUSTOM bid: reads
     * `{platformName, networkName, revenuePerImpressionUSD, precision, extras}`
     * from the flattened object.
     */
    private fun parseCustomBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        val platformName = obj.getString("platformName")
        // getString accepts an empty or whitespace-only value, so this check is what rejects a
        // blank platformName. networkName, by contrast, may be missing and is then passed on as an
        // empty string.
        require(platformName.isNotBlank()) { "blank platformName" }
        val networkName = obj.optString("networkName")
        val revenuePerImpression = obj.getDouble("revenuePerImpressionUSD")
        val precision = obj.getString("precision")
        val extras = parseExtras(obj)
        // If CloudXArbiterPrecision.of throws for an unrecognised precision string, the
        // surrounding runCatching catches it and the bid is dropped.
        CloudXArbiterBid.custom(
            platformName = platformName,
            networkName = networkName,
            revenuePerImpressionUSD = revenuePerImpression,
            precision = CloudXArbiterPrecision.of(precision),
            extras = extras,
        )
    }.getOrElse { e ->
        logger.w("arbiter: skipping malformed CUSTOM bid: ${e.message}")
        null
    }

    /**
     * Parses a GAM bid: reads
     * `{adUnitId, networkName, manualRevenuePerImpressionUSD, extras}`.
     */
    private fun parseGamBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        val adUnitId = obj.getString("adUnitId")
        require(adUnitId.isNotBlank()) { "blank adUnitId" }
        val networkName = obj.optString("networkName").takeUnless { it.isBlank() }
        // isNull is true both when the key is absent and when it holds JSON null, so either case
        // gives a null manual revenue. A present non-numeric value makes getDouble throw, which
        // drops the whole bid.
        val manualRevenue = if (obj.isNull("manualRevenuePerImpressionUSD")) null
            else obj.getDouble("manualRevenuePerImpressionUSD")
        val extras = parseExtras(obj)
        CloudXArbiterBid.gam(
            adUnitId = adUnitId,
            networkName = networkName ?: "gam",
            manualRevenuePerImpressionUSD = manualRevenue,
            extras = extras,
        )
    }.getOrElse { e ->
        logger.w("arbiter: skipping malformed GAM bid: ${e.message}")
        null
    }

    /**
     * Parses an AdMob bid: reads
     * `{adUnitId, networkName, manualRevenuePerImpressionUSD, extras}`.
     */
    private fun parseAdMobBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        // Follows the same field rules as parseGamBid; only the factory and the "admob" network
        // default differ.
        val adUnitId = obj.getString("adUnitId")
        require(adUnitId.isNotBlank()) { "blank adUnitId" }
        val networkName = obj.optString("networkName").takeUnless { it.isBlank() }
        val manualRevenue = if (obj.isNull("manualRevenuePerImpressionUSD")) null
            else obj.getDouble("manualRevenuePerImpressionUSD")
        val extras = parseExtras(obj)
        CloudXArbiterBid.adMob(
            adUnitId = adUnitId,
            networkName = networkName ?: "admob",
            manualRevenuePerImpressionUSD = manualRevenue,
            extras = extras,
        )
    }.getOrElse { e ->
        logger.w("arbiter: skipping malformed ADMOB bid: ${e.message}")
        null
    }

    /**
     * Compares the upper-cased input with each enum constant's name, so "banner" maps to BANNER.
     * Any other string returns null, and parseCloudXBid turns that into an error that drops the
     * bid.
     */
    private fun parseAdFormat(name: String): CloudXAdFormat? = when (name.uppercase()) {
        CloudXAdFormat.BANNER.name -> CloudXAdFormat.BANNER
        CloudXAdFormat.MREC.name -> CloudXAdFormat.MREC
        CloudXAdFormat.INTERSTITIAL.name -> CloudXAdFormat.INTERSTITIAL
        CloudXAdFormat.APP_OPEN.name -> CloudXAdFormat.APP_OPEN
        CloudXAdFormat.REWARDED.name -> CloudXAdFormat.REWARDED
        CloudXAdFormat.NATIVE.name -> CloudXAdFormat.NATIVE
        else -> null
    }

    private fun parseExtras(obj: JSONObject): Map<String, String> = parseStringMap(obj, "extras")

    /**
     * A missing key or a non-object value gives an empty map. Entries with blank names, JSON null
     * values or blank string values are left out. Other values are stringified by optString, so
     * the number 2 becomes "2".
     */
    private fun parseStringMap(obj: JSONObject, key: String): Map<String, String> {
        val nested = obj.optJSONObject(key) ?: return emptyMap()
        return buildMap {
            nested.keys().forEach { name ->
                if (name.isNotBlank() && !nested.isNull(name)) {
                    val value = nested.optString(name)
                    if (value.isNotBlank()) put(name, value)
                }
            }
        }
    }
}
