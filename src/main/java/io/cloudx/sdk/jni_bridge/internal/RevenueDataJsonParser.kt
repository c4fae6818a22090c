package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXRevenuePrecision
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONObject
import java.util.Locale

/**
 * Parser for the revenue-attribution JSON payload passed to `reportRevenueData`.
 *
 * Returns `null` (with a logged warning) on:
 *  - malformed JSON or any exception while building the result,
 *  - missing `platform`, `adFormat`, `revenue`,
 *  - non-finite `revenue` (NaN / ∞).
 *
 * Unknown `precision` values are dropped with a warning and parsing continues.
 * Optional fields default to null.
 */
internal object RevenueDataJsonParser {

    private val logger: CloudXLogger = CXLogger.forComponent("RevenueDataJsonParser")

    /**
     * Any exception, including one thrown by the builder's build, is caught here and becomes null
     * with a warning, so callers never see a throw.
     */
    internal fun parse(json: String): CloudXRevenueData? = try {
        val obj = JSONObject(json)
        parseObject(obj)
    } catch (e: Exception) {
        logger.w("reportRevenueData: failed to parse JSON: ${e.message}")
        null
    }

    private fun parseObject(obj: JSONObject): CloudXRevenueData? {
        // Platform is checked first, so a payload missing several required fields logs only
        // "missing platform".
        val platformString = obj.requiredString("platform") ?: return obj.invalid("missing platform")
        val builderPlatform: CloudXRevenuePlatform = parsePlatform(platformString)

        // Reject non-finite values up-front.
        val revenue = if (obj.has("revenue") && !obj.isNull("revenue")) {
            // getDouble also accepts a numeric string such as "1.5" and throws on non-numeric
            // text; that exception ends in parse's catch, so bad revenue returns null there.
            val r = obj.getDouble("revenue")
            // Double.isFinite is false for NaN and both infinities, so those values never reach
            // the builder.
            if (!r.isFinite()) return obj.invalid("non-finite revenue")
            r
        } else return obj.invalid("missing revenue")

        val adFormat = obj.requiredString("adFormat") ?: return obj.invalid("missing adFormat")

        val precision = obj.parseNullablePrecision()

        // Forward to the public Builder.
        return CloudXRevenueData
            .builder(builderPlatform, revenue, adFormat)
            .currencyCode(obj.optionalString("currencyCode"))
            .precision(precision)
            .networkName(obj.optionalString("networkName"))
            .adUnitId(obj.optionalString("adUnitId"))
            .thirdPartyAdPlacementId(obj.optionalString("thirdPartyAdPlacementId"))
            .creativeId(obj.optionalString("creativeId"))
            .networkPlacement(obj.optionalString("networkPlacement"))
            .countryCode(obj.optionalString("countryCode"))
            .userSegment(obj.optionalString("userSegment"))
            .build()
    }

    /**
     * Matching ignores case, so "admob" and "ADMOB" both give ADMOB; any other non-blank name,
     * already trimmed, goes to custom unchanged.
     */
    private fun parsePlatform(name: String): CloudXRevenuePlatform = when {
        name.equals("TopOn", ignoreCase = true) -> CloudXRevenuePlatform.TOPON
        name.equals("InMobi", ignoreCase = true) -> CloudXRevenuePlatform.INMOBI
        name.equals("AdMob", ignoreCase = true) -> CloudXRevenuePlatform.ADMOB
        name.equals("GAM", ignoreCase = true) -> CloudXRevenuePlatform.GAM
        else -> CloudXRevenuePlatform.custom(name)
    }

    private fun JSONObject.parseNullablePrecision(): CloudXRevenuePrecision? {
        val raw = optionalString("precision") ?: return null
        // Locale.ROOT keeps lowercasing independent of the device locale, so "EXACT" matches
        // "exact" on every device.
        return when (raw.lowercase(Locale.ROOT)) {
            "exact" -> CloudXRevenuePrecision.EXACT
            "estimated" -> CloudXRevenuePrecision.ESTIMATED
            "undefined" -> CloudXRevenuePrecision.UNDEFINED
            "publisher_defined" -> CloudXRevenuePrecision.PUBLISHER_DEFINED
            else -> {
                logger.w("reportRevenueData: ignoring unknown precision=$raw")
                null
            }
        }
    }

    /**
     * Returns the trimmed string value for [key].
     * Returns null when the key is absent, null, not a JSON string, or blank.
     */
    private fun JSONObject.requiredString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        // A number or boolean under the key is not a String, so it reads as null rather than being
        // converted.
        val s = (opt(key) as? String)?.trim()
        return s?.takeIf { it.isNotBlank() }
    }

    /**
     * Optional strings follow exactly the same rules as required ones; blank or non-string values
     * become null instead of failing.
     */
    private fun JSONObject.optionalString(key: String): String? = requiredString(key)

    /**
     * Returns null so callers can write `?: return obj.invalid(...)` in one expression.
     */
    private fun JSONObject.invalid(message: String): CloudXRevenueData? {
        logger.w("reportRevenueData: $message")
        return null
    }
}
