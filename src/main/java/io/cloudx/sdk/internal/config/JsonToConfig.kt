/*
 * Turns the SDK init config JSON string into a `Config` on the IO context and returns it wrapped
 * in a `CXResult`. `jsonToConfig` reads the top-level fields and hands each section to a private
 * helper that builds one sub-config, filling in defaults and clamping out-of-range values.
 * Mediators are parsed before ad units because interstitial and rewarded load plans are built
 * against that list. Any exception from a missing required field or a wrong JSON type ends the
 * whole parse as one failure result, while coroutine cancellation is rethrown.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXReward
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryEventsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toBundle
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Only accountID, accountName, configPayload, auctionEndpointURL, bidders and adUnits are
 * required, because `getString`/`getJSONArray`/`get` throw when a key is missing. Each optional
 * URL goes through `optString`, which yields an empty string when the key is absent, and `takeIf {
 * isNotBlank() }` then turns that into null. Numeric optionals such as arbiterTimeoutMs and
 * serverTimeMs become null when they are 0, negative or absent.
 */
internal suspend fun jsonToConfig(json: String): CXResult<Config> = withIOContext {
    try {
        val jsonObject = JSONObject(json)
        // The parsed list may be null. It is passed to `toAdUnits` as it is, while the `Config`
        // field gets an empty list in its place.
        val parsedMediators = jsonObject.parseMediators()

        // tokenPrefetchEnabled and tokenRefillEnabled use `opt(...) as? Boolean` and not
        // `optBoolean`. Only a real JSON boolean counts, so a string "true" gives false.
        Config(
            accountId = jsonObject.getString("accountID"),
            accountName = jsonObject.getString("accountName"),
            country = jsonObject.optString("country"),
            configPayload = jsonObject.getString("configPayload"),
            auctionEndpointUrl = jsonObject.toEndpointUrl("auctionEndpointURL"),
            arbiterEndpointUrl = jsonObject.optString("arbiterEndpointURL").takeIf { it.isNotBlank() },
            arbiterTimeoutMs = jsonObject.optLong("arbiterTimeoutMs").takeIf { it > 0 },
            neftaInitUrl = jsonObject.optString("neftaInitURL").takeIf { it.isNotBlank() },
            sdkInitEndpointUrl = jsonObject.optString("sdkInitEndpointURL").takeIf { it.isNotBlank() },
            sdkBidReqEndpointUrl = jsonObject.optString("sdkBidReqEndpointURL").takeIf { it.isNotBlank() },
            sdkLoadSuccessEndpointUrl = jsonObject.optString("sdkLoadSuccessEndpointURL").takeIf { it.isNotBlank() },
            sdkLossEndpointUrl = jsonObject.optString("sdkLossEndpointURL").takeIf { it.isNotBlank() },
            sdkOrchestratorSelectionEndpointUrl = jsonObject.optString("sdkOrchestratorSelectionEndpointURL").takeIf { it.isNotBlank() },
            sdkImpressionEndpointUrl = jsonObject.optString("sdkImpressionEndpointURL").takeIf { it.isNotBlank() },
            sdkClickEndpointUrl = jsonObject.optString("sdkClickEndpointURL").takeIf { it.isNotBlank() },
            sdkRewardEndpointUrl = jsonObject.optString("sdkRewardEndpointURL").takeIf { it.isNotBlank() },
            sdkAdRevenueEndpointUrl = jsonObject.optString("sdkAdRevenueEndpointURL").takeIf { it.isNotBlank() },
            sdkGamAuctionResultEndpointUrl = jsonObject.optString("sdkGamAuctionResultEndpointURL").takeIf { it.isNotBlank() },
            sdkErrorEndpointUrl = jsonObject.optString("sdkErrorEndpointURL").takeIf { it.isNotBlank() },
            sdkMetricsEndpointUrl = jsonObject.optString("sdkMetricsEndpointURL").takeIf { it.isNotBlank() },
            sdkCrashEndpointUrl = jsonObject.optString("sdkCrashEndpointURL").takeIf { it.isNotBlank() },
            sdkLogEndpointUrl = jsonObject.optString("sdkLogEndpointURL").takeIf { it.isNotBlank() },

            bidders = toBidders(jsonObject.getJSONArray("bidders")),
            adUnits = toAdUnits(jsonObject.getJSONArray("adUnits"), parsedMediators),
            mediators = parsedMediators ?: emptyList(),
            metrics = toMetricsConfig(jsonObject.optJSONArray("metrics")),
            deviceConfig = toDeviceConfig(jsonObject.optJSONObject("deviceConfig")),
            remoteLogConfig = toRemoteLogConfig(jsonObject.optJSONObject("remoteLogConfig")),
            telemetryMetricsConfig = toTelemetryMetricsConfig(jsonObject.optJSONObject("telemetryMetricsConfig")),
            telemetryEventsConfig = toTelemetryEventsConfig(jsonObject.optJSONObject("telemetryEventsConfig")),
            telemetryLogsConfig = toTelemetryLogsConfig(jsonObject.optJSONObject("telemetryLogsConfig")),
            adCacheConfig = toAdCacheConfig(jsonObject.optJSONObject("adCacheConfig")),
            tokenPrefetchEnabled = jsonObject.opt("tokenPrefetchEnabled") as? Boolean ?: false,
            tokenRefillEnabled = jsonObject.opt("tokenRefillEnabled") as? Boolean ?: false,
            serverTimeMs = jsonObject.optLong("serverTimeMs", 0L).takeIf { it > 0 },
        ).let { CXResult.Success(it) }
    } catch (e: CancellationException) {
        // `CancellationException` is an `Exception`, so it has to be caught and rethrown before
        // the generic catch. Without this, a cancelled coroutine would be logged and reported as
        // an invalid response instead of stopping.
        throw e
    } catch (e: Exception) {
        // Every parse failure, whether a missing key, a wrong type or an unknown ad network, is
        // logged and reported under the single code NETWORK_INVALID_RESPONSE, with the exception
        // kept as the cause.
        CXLogger.e("jsonToConfig", "Failed to parse config JSON", e)
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = e)
    }
}

/**
 * Reads an endpoint URL that is either:
 * - a plain String: `"field": "https://…"`
 * - a JSONObject carrying the URL in its `default` field:
 *   ```json
 *   "field": {"default": "https://…"}
 *   ```
 */
internal fun JSONObject.toEndpointUrl(field: String): String = when (val value = get(field)) {
    is String -> value

    is JSONObject -> value.getString("default") // "default" field is required

    else -> throw JSONException(
        "Field '${field}' must be either a String or JSONObject, but was ${value.javaClass.simpleName}"
    )
}

// Merges the host lists of repeated bidder entries without duplicates; null when both are absent.
private fun unionHosts(prior: List<String>?, next: List<String>?): List<String>? {
    // Null is returned only when neither entry had hosts. Otherwise, for example, prior [a, b] and
    // next [b, c] give [a, b, c], keeping first-seen order.
    if (prior == null && next == null) return null
    return (prior.orEmpty() + next.orEmpty()).distinct()
}

/**
 * The result is keyed by `AdNetwork`, and the `LinkedHashMap` keeps networks in the order they
 * first appear. Each entry is merged field by field with the bidder already stored for that
 * network.
 */
private fun toBidders(jsonArray: JSONArray): Map<AdNetwork, Config.Bidder> {
    // Repeated entries for the same network are merged into one bidder. Once an explicit
    // "afterInit" strategy has been seen for a network, later explicit strategies don't replace it.
    val bidders = LinkedHashMap<AdNetwork, Config.Bidder>()
    // The token strategy is tracked apart from `bidders` because its merge rule differs from the
    // other fields. An absent or unrecognised tokenStrategy leaves the recorded value untouched.
    val explicitResolution = LinkedHashMap<AdNetwork, StrategyResolution>()

    // A non-object element makes `getJSONObject` throw, which fails the whole config and not just
    // this bidder.
    for (i in 0 until jsonArray.length()) {
        val bidderJson = jsonArray.getJSONObject(i)
        val adNetwork = bidderJson.getString("networkName").toAdNetwork()
        // A missing initData becomes an empty object, so the merge below can tell "nothing given"
        // apart and keep the earlier entry's data.
        val initDataJson = bidderJson.optJSONObject("initData") ?: JSONObject()
        // Zero, negative or absent values become null so the previous entry's value or the default
        // (5000 ms, 1000 ms) applies further down.
        val softInitTimeoutMs = bidderJson.optLong("softInitTimeoutMs", 0L).takeIf { it > 0 }
        val bidRequestExtrasTimeoutMs = bidderJson.optLong("bidRequestExtrasTimeoutMs", 0L).takeIf { it > 0 }
        // Hosts are trimmed and blank items dropped, and an empty result becomes null. For
        // example, ["  h1 ", "", "h2"] gives [h1, h2], while [""] gives null.
        val probeHosts = bidderJson.optJSONArray("probeHosts")?.let { jsonArray ->
            (0 until jsonArray.length()).mapNotNull { idx ->
                jsonArray.optString(idx).trim().takeIf { it.isNotBlank() }
            }
        }?.takeIf { it.isNotEmpty() }

        // `opt` returns `Any?` and `when` compares by equality, so only the exact strings
        // "onInitStart" and "afterInit" match. Other casings, non-strings and absence all give
        // null.
        val intraConfigStrategy = when (bidderJson.opt("tokenStrategy")) {
            "onInitStart" -> StrategyResolution.EXPLICIT_ON_INIT_START
            "afterInit" -> StrategyResolution.EXPLICIT_AFTER_INIT
            else -> null
        }
        // "afterInit" is sticky, while "onInitStart" can be replaced. For example, entries
        // onInitStart, afterInit, onInitStart resolve to afterInit, and entries onInitStart,
        // onInitStart resolve to onInitStart.
        intraConfigStrategy?.let { new ->
            if (explicitResolution[adNetwork] != StrategyResolution.EXPLICIT_AFTER_INIT) {
                explicitResolution[adNetwork] = new
            }
        }

        // Absent keys and JSON null both become Kotlin null here, which the merge treats as "not
        // given" and not as "given but invalid".
        val rawTokenMaxAge = bidderJson.opt("tokenMaxAgeMs").takeIf { it != JSONObject.NULL }
        // Only a positive JSON number is accepted. A string such as "5000", zero or a negative
        // value gives null.
        val tokenMaxAgeMs = (rawTokenMaxAge as? Number)?.toLong()?.takeIf { it > 0L }

        val previous = bidders[adNetwork]
        // tokenMaxAgeMs merges like this. A valid value wins. A missing value inherits the earlier
        // entry's value. A present but invalid value resets to 300000 even if an earlier entry set
        // one. For example, an earlier 60000 followed by an absent key stays 60000, but followed
        // by 0 it becomes 300000.
        bidders[adNetwork] = Config.Bidder(
            initData = if (initDataJson.length() == 0 && previous != null) {
                previous.initData
            } else {
                initDataJson.toBundle()
            },
            softInitTimeoutMs = softInitTimeoutMs ?: previous?.softInitTimeoutMs ?: 5000L,
            bidRequestExtrasTimeoutMs = bidRequestExtrasTimeoutMs ?: previous?.bidRequestExtrasTimeoutMs ?: 1000L,
            probeHosts = unionHosts(prior = previous?.probeHosts, next = probeHosts),
            tokenStrategy = explicitResolution[adNetwork]?.strategy ?: DEFAULT_TOKEN_STRATEGY,
            tokenMaxAgeMs = if (tokenMaxAgeMs != null) tokenMaxAgeMs
                            else (if (rawTokenMaxAge == null) previous?.tokenMaxAgeMs else null)
                                ?: 300_000L,
        )
    }
    return bidders
}

/**
 * Ad units are keyed by id. If two entries share an id, the later one replaces the earlier.
 */
private fun toAdUnits(
    jsonArray: JSONArray,
    parsedMediators: List<Config.Mediator>?,
): Map<String, Config.AdUnit> {
    val adUnits = mutableMapOf<String, Config.AdUnit>()

    for (i in 0 until jsonArray.length()) {
        val adUnitJson = jsonArray.getJSONObject(i)
        val id: String = adUnitJson.getString("id")
        val name: String = adUnitJson.getString("name")
        // The defaults are 10000 ms for the bid response and adapter load timeouts, 1 retry and
        // 30000 ms for the show timeout. None of these is range-checked.
        val bidResponseTimeoutMillis: Int = adUnitJson.optInt("bidResponseTimeoutMs", 10_000)
        val adLoadTimeoutMillis: Int = adUnitJson.optInt("adLoadTimeoutMs", 10_000)
        val bidRequestMaxRetries: Int = adUnitJson.optInt("bidRequestMaxRetries", 1)
        val adShowTimeoutMillis: Int = adUnitJson.optInt("showTimeoutMs", 30_000)
        val arbiterEnabled: Boolean = adUnitJson.optBoolean("arbiterEnabled", false)
        val adCacheEnabled: Boolean = adUnitJson.optBoolean("adCacheEnabled", false)
        // Negative values are mapped to 0, just like absent ones. For example, -5 gives 0.
        val cacheTtlMs: Int = adUnitJson.optInt("cacheTtlMs", 0).takeIf { it > 0 } ?: 0
        val preloadEnabled: Boolean = adUnitJson.optBoolean("preloadEnabled", false)
        // The same rule applies here: any non-positive or absent value gives 0.
        val maxConcurrentLoads: Int = adUnitJson.optInt("maxConcurrentLoads", 0).takeIf { it > 0 } ?: 0
        val postBidEnabled: Boolean = adUnitJson.optBoolean("postBidEnabled", false)
        val type: String = adUnitJson.getString("type")

        // The type is matched case-insensitively, so "banner" works, and "NATIVE_REEL" builds the
        // same `Native` unit as "NATIVE". Only interstitial and rewarded units get a load plan.
        // Post-bid applies only to interstitial, rewarded and app-open units, and showTimeoutMs is
        // used only for the full-screen types.
        val adUnit = when (type.uppercase()) {
            "MREC" -> Config.AdUnit.AdView.MREC(
                id = id,
                name = name,
                bidResponseTimeoutMillis = bidResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                refreshRateMillis = adUnitJson.optInt("bannerRefreshRateMs", 30_000),
                autoRefreshDisabled = adUnitJson.optBoolean("bannerAutoRefreshDisabled", false),
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads,
            )

            "BANNER" -> Config.AdUnit.AdView.Banner(
                id = id,
                name = name,
                bidResponseTimeoutMillis = bidResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                refreshRateMillis = adUnitJson.optInt("bannerRefreshRateMs", 30_000),
                autoRefreshDisabled = adUnitJson.optBoolean("bannerAutoRefreshDisabled", false),
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads,
            )

            "INTERSTITIAL" -> Config.AdUnit.Interstitial(
                id = id,
                name = name,
                bidResponseTimeoutMillis = bidResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                showConfirmationTimeoutMillis = adShowTimeoutMillis,
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads,
                postBidEnabled = postBidEnabled,
                loadPlan = adUnitJson.parseLoadPlan(id, parsedMediators),
            )

            "REWARDED" -> Config.AdUnit.Rewarded(
                id = id,
                name = name,
                bidResponseTimeoutMillis = bidResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                reward = CXReward(
                    amount = adUnitJson.optInt("rewardAmount", 0),
                    currency = adUnitJson.optString("rewardCurrency", ""),
                ),
                showConfirmationTimeoutMillis = adShowTimeoutMillis,
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads,
                postBidEnabled = postBidEnabled,
                loadPlan = adUnitJson.parseLoadPlan(id, parsedMediators),
            )

            "APP_OPEN" -> Config.AdUnit.AppOpen(
                id = id,
                name = name,
                bidResponseTimeoutMillis = bidResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                showConfirmationTimeoutMillis = adShowTimeoutMillis,
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads,
                postBidEnabled = postBidEnabled,
            )

            "NATIVE", "NATIVE_REEL" -> Config.AdUnit.Native(
                id = id,
                name = name,
                bidResponseTimeoutMillis = bidResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads,
            )

            else -> null.also {
                // An unknown type does not fail the parse. The unit is logged and left out of the
                // map.
                CXLogger.w("JSONArray.toAdUnits()", "unknown ad unit type: $type")
            }
        }

        if (adUnit != null) {
            adUnits[id] = adUnit
        }
    }

    return adUnits
}

/**
 * Only the first element of the metrics array is read, and any later elements are ignored.
 */
private fun toMetricsConfig(jsonArray: JSONArray?): Config.MetricsConfig {
    if (jsonArray == null) {
        return Config.MetricsConfig()
    }

    // An empty array or a non-object first element gives null. Every value then falls back through
    // `?:` to the defaults of 60 seconds, queue size 300 and sample rate 1.0.
    val metricsObject = jsonArray.optJSONObject(0)
    val sdkApiCalls = metricsObject?.optJSONObject("sdkAPICalls")
    val networkCalls = metricsObject?.optJSONObject("networkCalls")
    // The per-call sections sit inside networkCalls, so when networkCalls is missing all of these
    // flags are null.
    val bidReq = networkCalls?.optJSONObject("bidReq")
    val initSdkReq = networkCalls?.optJSONObject("initSdkReq")
    val adapterInit = networkCalls?.optJSONObject("adapterInit")
    val adapterLoad = networkCalls?.optJSONObject("adapterLoad")
    val adapterError = networkCalls?.optJSONObject("adapterError")
    val timeToFirstAd = networkCalls?.optJSONObject("timeToFirstAd")
    val bidToken = networkCalls?.optJSONObject("bidToken")

    // Each flag has three states. It is null when its section or its "enabled" key is absent, and
    // otherwise whatever `optBoolean` returns, so a non-boolean "enabled" gives false. sampleRate
    // and the other numbers pass through without clamping.
    return Config.MetricsConfig(
        sendIntervalSeconds = metricsObject?.optLong("sendIntervalSeconds", 60L) ?: 60L,
        maxQueueSize = metricsObject?.optInt("maxQueueSize", 300) ?: 300,
        sampleRate = metricsObject?.optDouble("sampleRate", 1.0) ?: 1.0,
        sdkApiCallsEnabled = sdkApiCalls?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsEnabled = networkCalls?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsBidReqEnabled = bidReq?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsInitSdkReqEnabled = initSdkReq?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsAdapterInitEnabled = adapterInit?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsAdapterLoadEnabled = adapterLoad?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsAdapterErrorEnabled = adapterError?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsTimeToFirstAdEnabled = timeToFirstAd?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsBidTokenEnabled = bidToken?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
    )
}

/**
 * A missing deviceConfig object gives `Config.DeviceConfig()` with its own defaults and not the
 * values listed below.
 */
private fun toDeviceConfig(json: JSONObject?): Config.DeviceConfig {
    if (json == null) {
        return Config.DeviceConfig()
    }

    // The two video flags accept only real JSON booleans. inlineVideoMuteEnabled defaults to true,
    // so it is false only when the JSON explicitly holds false.
    return Config.DeviceConfig(
        test = json.optInt("test", 0),
        debug = json.optBoolean("debug", false),
        cachedInitEnabled = json.optBoolean("cachedInitEnabled", false),
        optimisticLoadingEnabled = json.optBoolean("optimisticLoadingEnabled", false),
        maxConcurrentLoadsPerAdUnit = json.optInt("maxConcurrentLoadsPerAdUnit", 0).takeIf { it > 0 } ?: 0,
        omidInlineVideoEnabled = (json.opt("omidInlineVideoEnabled") as? Boolean) ?: false,
        inlineVideoMuteEnabled = (json.opt("inlineVideoMuteEnabled") as? Boolean) ?: true,
    )
}

/**
 * Parses the `remoteLogConfig` section of the init config payload.
 * Returns `null` if the section is absent or `enabled=false`.
 *
 * JSON shape:
 * ```
 * "remoteLogConfig": {
 *   "enabled": true,
 *   "minLevel": "verbose",
 *   "messageFilters": ["sdk init"],
 *   "durationSeconds": 120,
 *   "maxEntries": 1000
 * }
 * ```
 */
private fun toRemoteLogConfig(json: JSONObject?): RemoteLogConfig? {
    if (json == null) return null
    // `optBoolean` with a false default means that a missing or non-boolean "enabled" also
    // disables remote logging.
    if (!json.optBoolean("enabled", false)) return null

    // Blank filter strings are dropped. When the array is missing, the result is an empty list,
    // not null.
    val filtersArray = json.optJSONArray("messageFilters")
    val filters = if (filtersArray != null) {
        (0 until filtersArray.length()).mapNotNull { i -> filtersArray.optString(i).takeIf { it.isNotBlank() } }
    } else {
        emptyList()
    }

    val minLevelStr = json.optString("minLevel", "verbose").lowercase()
    // The level is matched case-insensitively, so "WARN" gives WARN. Any unknown name, such as
    // "trace", falls back to VERBOSE, the most permissive level.
    val minLevel = when (minLevelStr) {
        "verbose" -> CloudXLogLevel.VERBOSE
        "debug" -> CloudXLogLevel.DEBUG
        "info" -> CloudXLogLevel.INFO
        "warn" -> CloudXLogLevel.WARN
        "error" -> CloudXLogLevel.ERROR
        else -> CloudXLogLevel.VERBOSE
    }

    // Absent or non-positive values become null.
    val durationSeconds = json.takeIf { it.has("durationSeconds") }
        ?.optLong("durationSeconds")?.takeIf { it > 0L }
    val maxEntries = json.takeIf { it.has("maxEntries") }
        ?.optInt("maxEntries")?.takeIf { it > 0 }

    return RemoteLogConfig(
        minLevel = minLevel,
        messageFilters = filters,
        durationSeconds = durationSeconds,
        maxEntries = maxEntries,
    )
}

/**
 * A missing object yields `TelemetryMetricsConfig()`. Otherwise every numeric field is forced into
 * range and never rejected.
 */
private fun toTelemetryMetricsConfig(json: JSONObject?): TelemetryMetricsConfig {
    if (json == null) return TelemetryMetricsConfig()
    val metrics = mutableMapOf<String, TelemetryMetricConfig>()
    val metricsJson = json.optJSONObject("metrics")
    if (metricsJson != null) {
        for (key in metricsJson.keys()) {
            // An entry whose value is not an object is skipped, so it gets no per-metric override.
            val metricJson = metricsJson.optJSONObject(key) ?: continue
            // Each per-metric rate is clamped to [0, 1]. For example, 1.5 gives 1.0 and -0.2 gives
            // 0.0.
            metrics[key] = TelemetryMetricConfig(
                sampleRate = metricJson.optDouble("sampleRate", 1.0).coerceIn(0.0, 1.0),
            )
        }
    }
    // The send interval and queue size are raised to at least 1, so 0 or -10 becomes 1.
    return TelemetryMetricsConfig(
        sendIntervalSeconds = json.optLong("sendIntervalSeconds", 60L).coerceAtLeast(1L),
        maxQueueSize = json.optInt("maxQueueSize", 300).coerceAtLeast(1),
        sampleRate = json.optDouble("sampleRate", 1.0).coerceIn(0.0, 1.0),
        metrics = metrics,
    )
}

/**
 * The names go into a set, so duplicates collapse into one, and blank names are skipped.
 */
private fun toTelemetryEventsConfig(json: JSONObject?): TelemetryEventsConfig {
    if (json == null) return TelemetryEventsConfig()
    val onceEvents = mutableSetOf<String>()
    val onceEventsJson = json.optJSONArray("oncePerAuctionEvents")
    if (onceEventsJson != null) {
        for (i in 0 until onceEventsJson.length()) {
            val eventName = onceEventsJson.optString(i)
            if (eventName.isNotBlank()) onceEvents.add(eventName)
        }
    }
    // maxRetries is at least 0, the base delay at least 0.1 seconds, and the pending store size
    // defaults to 5 × 1024 × 1024 = 5242880 bytes with a floor of 1024. For example, 500 becomes
    // 1024.
    return TelemetryEventsConfig(
        maxRetries = json.optInt("maxRetries", 3).coerceAtLeast(0),
        retryBaseDelaySeconds = json.optDouble("retryBaseDelaySeconds", 1.0).coerceAtLeast(0.1),
        maxPendingStoreSizeBytes = json.optLong("maxPendingStoreSizeBytes", 5L * 1024L * 1024L)
            .coerceAtLeast(1024L),
        oncePerAuctionEvents = onceEvents,
    )
}

private fun toTelemetryLogsConfig(json: JSONObject?): TelemetryLogsConfig {
    if (json == null) return TelemetryLogsConfig()
    // Both values are raised to at least 1. The defaults are a 300-entry buffer and a 10-second
    // flush interval.
    return TelemetryLogsConfig(
        maxBufferSize = json.optInt("maxBufferSize", 300).coerceAtLeast(1),
        flushIntervalSeconds = json.optLong("flushIntervalSeconds", 10L).coerceAtLeast(1L),
    )
}

private fun toAdCacheConfig(json: JSONObject?): Config.AdCacheConfig {
    if (json == null) return Config.AdCacheConfig()
    // The commit-rate floor is clamped to a percentage. For example, 150 gives 100 and -3 gives 0.
    return Config.AdCacheConfig(
        enabled = json.optBoolean("enabled", false),
        preloadEnabled = json.optBoolean("preloadEnabled", false),
        preloadCommitRateFloorPct = json.optInt("preloadCommitRateFloorPct", 0).coerceIn(0, 100),
    )
}
