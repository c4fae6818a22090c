/*
 * Runs one bid request per auction and turns the response into an Auction whose bids are sorted by
 * rank. The payload is built from the signals provider, and the build time is tracked as a metric.
 * The token refiller is told about emptied slots, then the request is sent and recorded as a
 * bid-request event. A successful response with no bids becomes NO_FILL; request failures are
 * passed through unchanged.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidResponse
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.nonBidSummary
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

internal class AuctionCoordinator(
    private val appKey: String,
    private val adUnitId: String,
    private val adUnitName: String,
    private val adType: AdType,
    private val bidSignalsProvider: BidSignalsProvider,
    private val pubBidRequestExtrasProvider: () -> Map<String, Any> = { emptyMap() },
    private val neftaService: CXNeftaService? = null,
    private val arbiterEnabled: Boolean = false,
    private val bidApi: BidApi,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val bidTokenRefiller: BidTokenRefiller? = null,
) {

    suspend fun runAuction(
        auctionId: String,
        loadStartTimeMs: Long = 0L,
        orchestrationId: String? = null,
    ): CXResult<Auction> {
        // A loadStartTimeMs of 0 (the default) means no load start is known, so LoadToBid is
        // skipped; for example, a start of 1000 and an uptime of 1250 records 250 ms.
        if (loadStartTimeMs > 0L) {
            val loadToBidMs = timeProvider.uptimeMillis() - loadStartTimeMs
            metricsTelemetryTracker.track(TelemetryMetric.LoadToBid(loadToBidMs))
        }
        // BidToAuction covers only building the payload, not the network request that follows.
        val bidRequestStartTime = timeProvider.uptimeMillis()
        val bidRequestPayload = bidSignalsProvider.createBidRequestPayload(
            auctionId = auctionId,
            adUnitId = adUnitId,
            adType = adType,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            arbiterEnabled = arbiterEnabled,
            orchestrationId = orchestrationId,
        )
        val bidToAuctionMs = timeProvider.uptimeMillis() - bidRequestStartTime
        metricsTelemetryTracker.track(TelemetryMetric.BidToAuction(bidToAuctionMs))
        val requestContext = TelemetryAuctionContext(
            auctionId = auctionId,
            adUnitId = adUnitId,
            orchestrationId = orchestrationId,
            adUnitType = adType.name,
            adUnitName = adUnitName,
        )
        // The refiller hears about emptied token slots only when there are some, and before the
        // request is sent.
        if (bidRequestPayload.emptiedTokenSlots.isNotEmpty()) {
            bidTokenRefiller?.onBidRequestSent(bidRequestPayload.emptiedTokenSlots)
        }
        val bidResult = bidApi.requestBid(
            appKey = appKey,
            payload = bidRequestPayload,
            telemetryAuction = requestContext,
        )
        // The bid-request event is tracked on failure too, with an empty payload.
        val requestPayload = when (bidResult) {
            is CXResult.Success -> bidResult.value.auctionPayload
            is CXResult.Failure -> ""
        }
        eventTelemetryTracker.trackBidRequest(requestContext, requestPayload)
        return when (bidResult) {
            is CXResult.Success -> {
                val bidResponse = bidResult.value
                val auction = bidResponse.toAuction(auctionId, orchestrationId)
                // Zero bids after flattening becomes NO_FILL, and the non-bid summary is appended
                // to the reason when one exists.
                if (auction.bids.isEmpty()) {
                    val summary = nonBidSummary(bidResponse)
                    val reason = if (summary != null) "No bids to load. $summary" else "No bids to load"
                    CloudXErrorCode.NO_FILL.toFailure(reason)
                } else {
                    auction.toSuccess()
                }
            }
            is CXResult.Failure -> bidResult
        }
    }

    // Bids from all seats are merged and sorted ascending by rank, so the lowest rank comes first;
    // sortedBy is stable, so bids with equal rank keep their seat order.
    private fun BidResponse.toAuction(auctionId: String, orchestrationId: String?) = Auction(
        auctionId = auctionId,
        bids = seatBids.asSequence().flatMap { it.bids }.sortedBy { it.rank }.toList(),
        auctionPayload = auctionPayload,
        arbiterAuctionPayload = arbiterAuctionPayload,
        orchestrationId = orchestrationId,
    )

}
