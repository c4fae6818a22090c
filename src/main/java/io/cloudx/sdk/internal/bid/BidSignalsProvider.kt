/*
 * Builds the JSON body of a v2 bid request and reports which bid-token slots were emptied while
 * collecting bidder signals. createBidRequestPayload switches to the IO context, reads the session
 * metrics and SDK block, then builds a session block and a load block and places them under the
 * top-level keys id, configPayload, sdk, session and load. The load block draws on the extras
 * collector, the reachability store, the adapter metadata resolver and the realized-price store,
 * and leaves out optional sub-blocks that would be empty. A mutable set is passed down into
 * buildLoadBlock, filled from the collector, and returned with the payload as a copy.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.httpclient.BidderReachabilityStore
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.toJsonObject
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.tracker.SessionMetrics
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.util.toJsonObject
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider

import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects all fields required to build the v2 bid-request JSON payload:
 * metrics, SDK block, user/app key-values, bidder signals, and load context.
 *
 * @param adapterBidRequestExtrasCollector Collects per-network bidder signals and reports emptied token slots.
 * @param configPayloadToken Config token included in every v2 request.
 */
internal class BidSignalsProvider(
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val sdkBlockProvider: SDKBlockProvider,
    private val adapterBidRequestExtrasCollector: AdapterBidRequestExtrasCollector,
    private val configPayloadToken: String,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val realizedPriceStore: RealizedPriceStore? = null,
    private val bidderReachabilityStore: BidderReachabilityStore? = null,
    private val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
) {

    /**
     * Assembles the full v2 bid-request payload on the IO context.
     *
     * Side-effects: calls [deviceInfoProvider] and [advertisingIdProvider] without using their
     * results, and calls [AdapterBidRequestExtrasCollector.collect], whose emptied token slots are
     * returned with the payload.
     */
    suspend fun createBidRequestPayload(
        auctionId: String,
        adUnitId: String,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?> = { emptyMap() },
        neftaService: CXNeftaService? = null,
        arbiterEnabled: Boolean = false,
        orchestrationId: String? = null,
    ): BidRequestPayload {
        return withIOContext {
            // Return values are intentionally unused; the calls are made for their side effects.
            deviceInfoProvider.getDeviceInfo()
            advertisingIdProvider.getAdvertisingId()

            // Metrics are read once, so every session field comes from the same snapshot.
            val sessionMetrics = sessionMetricsTracker.getMetrics()
            val sdkBlock = sdkBlockProvider.create().toJson()

            val sessionBlock = buildSessionBlock(sessionMetrics)
            // Filled only inside buildLoadBlock through collectBidderSignals, and being a set it
            // collapses duplicate targets.
            val emptiedTokenSlots = mutableSetOf<BidTokenRefillTarget>()
            val loadBlock = buildLoadBlock(
                adUnitId = adUnitId,
                adType = adType,
                pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
                neftaService = neftaService,
                arbiterEnabled = arbiterEnabled,
                orchestrationId = orchestrationId,
                emptiedTokenSlots = emptiedTokenSlots,
            )

            val payload = JSONObject().apply {
                put("id", auctionId)
                put("configPayload", configPayloadToken)
                put("sdk", sdkBlock)
                put("session", sessionBlock)
                put("load", loadBlock)
            }

            // toSet copies the set, so the returned payload no longer depends on the mutable
            // builder set.
            BidRequestPayload(
                bodyJson = payload.toString(),
                emptiedTokenSlots = emptiedTokenSlots.toSet(),
            )
        }
    }

    /**
     * Impression counts are floats. A format is listed only when its count is above zero, and the
     * value written is truncated, so a banner count of 3.9 is sent as "banner": 3.
     */
    private fun buildSessionBlock(sessionMetrics: SessionMetrics): JSONObject {
        val depthByFormat = JSONObject().apply {
            if (sessionMetrics.bannerImpressionCount > 0f) {
                put("banner", sessionMetrics.bannerImpressionCount.toInt())
            }
            if (sessionMetrics.mrecImpressionCount > 0f) {
                put("mrec", sessionMetrics.mrecImpressionCount.toInt())
            }
            if (sessionMetrics.interstitialImpressionCount > 0f) {
                put("interstitial", sessionMetrics.interstitialImpressionCount.toInt())
            }
            if (sessionMetrics.appOpenImpressionCount > 0f) {
                put("app_open", sessionMetrics.appOpenImpressionCount.toInt())
            }
            if (sessionMetrics.rewardedImpressionCount > 0f) {
                put("rewarded", sessionMetrics.rewardedImpressionCount.toInt())
            }
            if (sessionMetrics.nativeImpressionCount > 0f) {
                put("native", sessionMetrics.nativeImpressionCount.toInt())
            }
        }

        return JSONObject().apply {
            put("depthByFormat", depthByFormat)
            // depthTotal and durationSeconds are written on every call, even when the session has
            // no impressions yet.
            put("depthTotal", sessionMetrics.totalImpressionCount.toInt())
            put("durationSeconds", sessionMetrics.durationSeconds)

            // Omit user/appKeyValues entirely when no keys have been set
            val hashedUserId = SdkKeyValueState.getHashedUserId()
            // toMap takes copies, so the checks below and the JSON built from them see the same
            // contents.
            val userKeyValues = SdkKeyValueState.userKeyValues.toMap()
            val appKeyValues = SdkKeyValueState.appKeyValues.toMap()

            // A null or blank hashed user id counts as absent. The user block is written only when
            // it has a usable id or at least one key-value, and each inner field is likewise
            // written only when present.
            if (!hashedUserId.isNullOrBlank() || userKeyValues.isNotEmpty()) {
                val userBlock = JSONObject().apply {
                    if (!hashedUserId.isNullOrBlank()) {
                        put("hashedUserId", hashedUserId)
                    }
                    if (userKeyValues.isNotEmpty()) {
                        put("keyValues", JSONObject(userKeyValues))
                    }
                }
                put("user", userBlock)
            }

            // App key-values go at the session level rather than inside the user block, and only
            // when the map is non-empty.
            if (appKeyValues.isNotEmpty()) {
                put("appKeyValues", JSONObject(appKeyValues))
            }
        }
    }

    /**
     * Fields are written in a fixed order, and the pieces that may be absent are written only when
     * they have content. The emptied slots found by the bidder-signal collection are added to the
     * caller's set as a side effect.
     */
    private suspend fun buildLoadBlock(
        adUnitId: String,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
        neftaService: CXNeftaService?,
        arbiterEnabled: Boolean,
        orchestrationId: String?,
        emptiedTokenSlots: MutableSet<BidTokenRefillTarget>,
    ): JSONObject {
        // The v2 format string is used both for the format field and for the native check below.
        val format = adType.toV2Format()

        return JSONObject().apply {
            put("adUnitId", adUnitId)
            put("format", format)

            // A null or blank orchestration id leaves the key out.
            orchestrationId?.takeIf { it.isNotBlank() }?.let {
                put("orchestrationId", it)
            }
            // The flag is sent only when true; false is expressed by omission.
            if (arbiterEnabled) {
                put("arbiterEnabled", true)
            }

            // Only AdView types (Banner, MREC) carry a size, so only they get w and h.
            if (adType is AdType.AdView) {
                put("w", adType.size.w)
                put("h", adType.size.h)
            }

            // Native requests always ask for the medium template.
            if (format == "native") {
                val nativeRequirements = JSONObject().apply {
                    put("template", "medium")
                }
                put("nativeRequirements", nativeRequirements)
            }

            if (neftaService != null) {
                // Called once per load block, and only when a service was passed in.
                val nefta = neftaService.incrementAndSnapshotState()
                val neftaBlock = JSONObject().apply {
                    put("nuid", nefta.nuid)
                    put("session_id", nefta.sessionId)
                    put("ad_opportunity_id", nefta.adOpportunityId)
                    put("session_start_time", nefta.sessionStartTime)
                }
                put("nefta", neftaBlock)
            }

            // The publisher's provider is invoked here, at build time. When the conversion returns
            // null, localExtraParameters is left out.
            toPubBidRequestExtrasJson(pubBidRequestExtrasProvider())
                ?.let { put("localExtraParameters", it) }

            val (bidderSignals, signalSlots) = collectBidderSignals(
                adUnitId = adUnitId,
                adType = adType,
            )
            // Slots are recorded even when no network contributed signals, so token refills are
            // not lost when bidderSignals is omitted.
            emptiedTokenSlots += signalSlots
            if (bidderSignals.length() > 0) {
                put("bidderSignals", bidderSignals)
            }

            // Each of these three helpers returns nothing or an empty result when there is no
            // data, and the key is then omitted.
            collectBidderReachability()?.let { put("bidderReachability", it) }
            collectAdapterMetadata().let {
                if (it.length() > 0) put("adapters", it)
            }
            collectGoogleWaterfallFills()?.let { put("googleWaterfall", it) }
        }
    }

    /**
     * Builds the optional `googleWaterfall.fills[]` block with one entry per ad unit held in
     * [realizedPriceStore]. Returns `null` when no store is wired or when the store is
     * currently empty, so the block is omitted entirely.
     */
    private fun collectGoogleWaterfallFills(): JSONObject? {
        // With no store wired, the helper falls through to an empty list and returns null.
        val entries = realizedPriceStore?.entries().orEmpty()
        if (entries.isEmpty()) return null
        val fills = JSONArray()
        // Each store entry yields one fill object carrying that ad unit's last price and
        // precision.
        entries.forEach { (adUnitId, realizedPrice) ->
            val entry = JSONObject().apply {
                put("adUnitId", adUnitId)
                put("lastRealizedEcpm", realizedPrice.cpm)
                put("lastRealizedPrecision", realizedPrice.precision)
            }
            fills.put(entry)
        }
        return JSONObject().apply { put("fills", fills) }
    }

    /**
     * Builds the `load.bidderReachability` block — a `bidderCode → [HostReachability]`
     * map read from [bidderReachabilityStore]. Each record carries the host it describes
     * (`record.host`), so the JSON entry is self-contained and does not need a separate
     * host key. Returns `null` when the store is unwired or has no evidence. Per-record
     * fields with null values are left absent.
     */
    private fun collectBidderReachability(): JSONObject? {
        // Returns null when no store is wired or when read returns null.
        val reading = bidderReachabilityStore?.read() ?: return null
        if (reading.evidence.isEmpty()) return null
        val result = JSONObject()
        // Every record is tagged with the age of the reading it came from.
        val ageMs = reading.ageMs
        reading.evidence.forEach { (adNetwork, records) ->
            if (records.isEmpty()) return@forEach
            val hostRecords = JSONArray()
            records.forEach { record ->
                val entry = JSONObject().apply {
                    put("host", record.host)
                    put("systemOutcome", record.systemOutcome.wireValue)
                    /**
                     * Optional class, failure-reason and overlap fields are written only when
                     * non-null. Outcomes and elapsed times are always written.
                     */
                    record.systemClass?.let { put("systemClass", it.wireValue) }
                    record.systemFailureReason?.let { put("systemFailureReason", it.wireValue) }
                    put("systemElapsedMs", record.systemElapsedMs)
                    put("upstreamOutcome", record.upstreamOutcome.wireValue)
                    record.upstreamClass?.let { put("upstreamClass", it.wireValue) }
                    record.upstreamFailureReason?.let { put("upstreamFailureReason", it.wireValue) }
                    put("upstreamElapsedMs", record.upstreamElapsedMs)
                    record.addressesOverlap?.let { put("addressesOverlap", it) }
                    put("elapsedMs", record.elapsedMs)
                    put("ageMs", ageMs)
                    put("probeGeneration", record.probeGeneration)
                }
                hostRecords.put(entry)
            }
            // Keyed by the network's bid-request string, with one array of host records per
            // network.
            result.put(adNetwork.toBidRequestString(), hostRecords)
        }
        // If every network was skipped for having no records, the object is empty and null is
        // returned, so the block is omitted.
        return result.takeIf { it.length() > 0 }
    }

    /**
     * Because it is used as an expression, this when must cover every AdType, so a new ad type
     * needs a branch here.
     */
    private fun AdType.toV2Format(): String = when (this) {
        AdType.AdView.Banner -> "banner"
        AdType.AdView.MREC -> "mrec"
        AdType.Interstitial -> "interstitial"
        AdType.AppOpen -> "app_open"
        AdType.Rewarded -> "rewarded"
        AdType.Native -> "native"
    }

    private suspend fun collectBidderSignals(
        adUnitId: String,
        adType: AdType,
    ): Pair<JSONObject, Set<BidTokenRefillTarget>> {
        // The collector takes the CloudX ad format, not the v2 format string used in the load
        // block.
        val format = adType.toCloudXAdFormat()
        // The collector returns both the per-network extras and the token slots emptied while
        // collecting them.
        val collected = adapterBidRequestExtrasCollector.collect(adUnitId = adUnitId, adFormat = format)
        return JSONObject().apply {
            // A network whose extras convert to an empty object is dropped, but its emptied slots
            // are still returned in the pair.
            collected.extras.forEach { (adNetwork, extras) ->
                val adNetworkExtrasJsonObject = extras.toJsonObject()
                if (adNetworkExtrasJsonObject.length() > 0) {
                    put(adNetwork.toBidRequestString(), adNetworkExtrasJsonObject)
                }
            }
        } to collected.emptiedSlots
    }

    /**
     * Collects one JSON entry for each adapter returned by [AdapterMetadataResolver.resolve],
     * in the order the resolver returns them.
     */
    private fun collectAdapterMetadata(): JSONArray {
        // The array may be empty, in which case buildLoadBlock omits the adapters key.
        val array = JSONArray()
        adapterMetadataResolver.resolve().forEach { md -> array.put(md.toJsonObject()) }
        return array
    }
}
