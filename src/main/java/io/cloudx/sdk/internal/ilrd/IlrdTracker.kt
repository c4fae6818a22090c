package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AuctionResult
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.AppLovinAuctionPlacement
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.toAdTypeOrNull
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Orchestrates all ILRD duties in a single place: consumes provider events from
 * an [IlrdService] and pairs them with the auction context from the auction results.
 */
internal class IlrdTracker(
    private val ilrdService: IlrdService,
    private val eventTelemetryTracker: EventTelemetryTracker,
    auctionResults: SharedFlow<AuctionResult>,
    private val publisherReportedIlrd: PublisherReportedIlrd,
    private val appLovinAuctionPlacements: Set<AppLovinAuctionPlacement> = emptySet(),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("IlrdTracker"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {

    private val logger = CXLogger.forComponent(TAG)

    /** Caches no-fill auctions keyed by `AdType` to attach them to event payloads. */
    private val noFillAuctions = ConcurrentHashMap<AdType, AuctionResult>()

    /**
     * Post Bid fills awaiting a matching provider revenue event, keyed by `AdType`.
     */
    private val postBidFills = ConcurrentHashMap<AdType, PostBidFill>()

    /**
     * Listener registered into [AdRevenueDispatcher] to invalidate pending Post Bid
     * fills on CloudX impression.
     */
    private val cloudXImpressionListener = object : CloudXAdRevenueListener {
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
            onCloudXImpression(cloudXAd)
        }
    }

    init {
        scope.launch {
            // UNDISPATCHED starts collecting right away, before subscribe() runs, so events
            // emitted as soon as the subscription is made are not missed.
            val eventsJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                ilrdService.events.collect { sendEvent(it) }
            }

            when (val result = ilrdService.subscribe()) {
                is CXResult.Success -> {
                    // Collection keeps running until stop() cancels it
                }
                is CXResult.Failure -> {
                    // With no subscription no events will come, so the collector is cancelled
                    // rather than left suspended until stop().
                    eventsJob.cancel()
                    logger.w("ILRD subscribe failed: ${result.error.formattedMessage}")
                }
            }
        }

        // Cache no-fill auctions and Post Bid fills.
        auctionResults
            .onEach(::onAuctionResult)
            .launchIn(scope)

        // Invalidate pending post-bid fills on any CloudX impression fired for the same adUnitId
        AdRevenueDispatcher.register(cloudXImpressionListener)
    }

    private fun onAuctionResult(result: AuctionResult) {
        if (!result.filled) {
            logger.d("Caching no-fill auction: $result")
            noFillAuctions[result.adType] = result
            return
        }
        // A filled auction makes any cached no-fill of the same type stale, so a later revenue
        // event must not pick it up.
        noFillAuctions.remove(result.adType)
        // A blank payload has nothing to attach, so it is not cached and cannot shadow the no-fill
        // lookup.
        if (result.postBid && result.auctionPayload.isNotBlank()) {
            cachePostBidFill(result)
        }
    }

    private fun cachePostBidFill(result: AuctionResult) {
        // Only one pending fill per ad type is kept; a newer Post Bid fill replaces the older one.
        postBidFills[result.adType] = PostBidFill(
            auctionId = result.auctionId,
            cloudXAdUnitId = result.adUnitId,
            auctionPayload = result.auctionPayload,
            storedAtMs = timeProvider.currentTime(),
        )
        logger.d("Post Bid: cached fill (adType=${result.adType}, adUnitId=${result.adUnitId})")
    }

    /** Fires for every paid CloudX impression; drops a stale pending fill on match. */
    internal fun onCloudXImpression(cloudXAd: CloudXAd) {
        cloudXAd.adFormat.toAdTypeOrNull()?.let { adType ->
            postBidFills[adType]?.let { fill ->
                if (fill.cloudXAdUnitId == cloudXAd.adUnitId && postBidFills.remove(adType, fill)) {
                    logger.d("Post Bid: invalidated by CloudX impression (adUnitId=${cloudXAd.adUnitId})")
                }
            }
        }
    }

    fun stop() {
        ilrdService.unsubscribe()
        // cancelChildren keeps the scope itself alive, but the collectors started in init are not
        // restarted by anything here.
        scope.coroutineContext.cancelChildren()
        AdRevenueDispatcher.unregister(cloudXImpressionListener)
        // noFillAuctions is left as is; only pending Post Bid fills are dropped.
        postBidFills.clear()
    }

    /**
     * Reports revenue data sourced outside the SDK through [PublisherReportedIlrd].
     *
     * Returns false when the report is dropped (blank `platform`), otherwise the
     * result of the report.
     */
    fun reportRevenueData(data: CloudXRevenueData): Boolean {
        // A blank or whitespace-only platform name is rejected before reaching the publisher
        // reporter.
        if (data.platform.name.isBlank()) {
            logger.w("reportRevenueData: blank platform, dropping")
            return false
        }
        return publisherReportedIlrd.report(data)
    }

    private fun sendEvent(providerEvent: IlrdProviderEvent) = scope.launch {
        // AppLovin events on placements listed in [appLovinAuctionPlacements] get no auction attached.
        val isAppLovinAuction = providerEvent.isAppLovinAuctionEvent()

        // A Post Bid fill match takes priority over a cached no-fill auction.
        val postBidFill = if (isAppLovinAuction) null else providerEvent.popPostBidFill()

        // At most one auction is attached per event: a Post Bid match skips the no-fill lookup, so
        // the cached no-fill stays for a later event.
        val auctionResult = if (isAppLovinAuction || postBidFill != null) {
            null
        } else {
            popAuctionResult(providerEvent.adFormat)
        }
        val auctionPayload = postBidFill?.auctionPayload ?: auctionResult?.auctionPayload

        // Each sendEvent runs in its own coroutine, so several events can pop from the caches
        // concurrently.
        logger.d("adRevenue event: $providerEvent (auction=${postBidFill?.auctionId ?: auctionResult?.auctionId})")

        eventTelemetryTracker.trackAdRevenue(
            adRevenue = providerEvent.toAdRevenueJson(),
            auctionPayload = auctionPayload
        )
    }

    private fun IlrdProviderEvent.isAppLovinAuctionEvent(): Boolean {
        // The match on platform is exact and case-sensitive.
        if (platform != "AppLovin") return false
        val format = adFormat ?: return false
        // A null, empty or whitespace-only ad unit id never counts as an auction placement; the id
        // is trimmed before lookup.
        val id = adUnitId?.trim()?.takeIf { it.isNotEmpty() } ?: return false

        return AppLovinAuctionPlacement(format, id) in appLovinAuctionPlacements
    }

    private fun IlrdProviderEvent.popPostBidFill(): PostBidFill? {
        val type = adFormat ?: return null
        val fill = postBidFills[type] ?: return null
        // Age is measured from when the fill was cached; at exactly POST_BID_TTL_MS it still
        // matches, one ms later it does not.
        if (timeProvider.currentTime() - fill.storedAtMs > POST_BID_TTL_MS) {
            // The conditional remove avoids deleting a newer fill stored for the same type while
            // this one was being read.
            postBidFills.remove(type, fill)
            logger.d("Post Bid: no match (expired)")
            return null
        }
        // Atomic claim: `ConcurrentHashMap.remove(key, value)` succeeds only if the stored
        // value still matches. Two concurrent provider events racing on the same cached
        // fill can therefore both read it, but only one wins the remove; the loser falls
        // back to the no-fill auction lookup rather than double-attaching the payload.
        if (!postBidFills.remove(type, fill)) {
            logger.d("Post Bid: no match (replaced concurrently)")
            return null
        }
        logger.d("Post Bid: matched impression (auction attached, revenue=$revenue)")
        return fill
    }

    // Takes the cached no-fill auction for the given ad format, if any.
    private fun popAuctionResult(adFormat: AdType?): AuctionResult? {
        if (adFormat == null) return null
        // Removing makes the no-fill auction single-use: the next event of this format gets none
        // until another no-fill arrives.
        return noFillAuctions.remove(adFormat)
    }

    /**
     * Null fields are left out of the JSON instead of written as null; only platform is always
     * put.
     */
    private fun IlrdProviderEvent.toAdRevenueJson() = JSONObject().apply {
        put("platform", platform)
        revenue?.let { put("revenue", it) }
        currencyCode?.let { put("currencyCode", it) }
        precision?.let { put("precision", it) }
        countryCode?.let { put("countryCode", it) }
        networkName?.let { put("networkName", it) }
        adUnitId?.let { put("adUnitId", it) }
        thirdPartyAdPlacementId?.let { put("thirdPartyAdPlacementId", it) }
        // The raw provider format string is sent, not the parsed AdType.
        rawAdFormat?.let { put("adFormat", it) }
        creativeId?.let { put("creativeId", it) }
        networkPlacement?.let { put("networkPlacement", it) }
        userSegment?.let { put("userSegment", it) }
    }

    /**
     * A filled Post Bid auction, stashed until a matching revenue event arrives or it expires.
     */
    private data class PostBidFill(
        val auctionId: String,
        val cloudXAdUnitId: String,
        val auctionPayload: String,
        val storedAtMs: Long,
    )

    private companion object {
        private const val TAG = "IlrdTracker"

        /**
         * How long a cached Post Bid fill can still be matched to a revenue event.
         */
        private const val POST_BID_TTL_MS: Long = 5 * 60 * 1000L
    }
}
