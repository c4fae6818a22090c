package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.Deferred

/**
 * State for a single `(adUnitId, auction)` pair held by [AdUnitCoordinator].
 *
 * Inherits every wrapper-derived field directly so callers can read them
 * without `is` checks. Two subclasses differ in the only thing that genuinely
 * distinguishes the cases:
 *
 *  - [InFlight] — a network load is in progress; carries a [Deferred] of the
 *    load result so re-callers can await it.
 *  - [Loaded] — the load completed and is parked in the slot.
 *
 * Both subclasses keep [originatingActivity] for the activity-cancellation
 * flush rule. [source] records where the fill came from (see [FillSource]).
 */
internal sealed class FillEntry(
    val wrapper: TransferableFillWrapper,
    val auctionContext: TelemetryAuctionContext,
    val auctionPayload: String,
    val bidPayload: String,
    val auctionId: String,
    val createdAt: Long,
    val ttlMs: Long,
    val originatingActivity: Activity?,
    val source: String = FillSource.PRESERVED,
) {
    /**
     * A network load is in progress. The [pendingLoad] handle lets concurrent
     * same-auctionId `load()` calls observe the outcome of the original load.
     */
    class InFlight(
        wrapper: TransferableFillWrapper,
        auctionContext: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        auctionId: String,
        createdAt: Long,
        ttlMs: Long,
        originatingActivity: Activity?,
        val pendingLoad: Deferred<CXResult<CloudXAd>>,
        source: String = FillSource.PRESERVED,
    ) : FillEntry(
        wrapper = wrapper,
        auctionContext = auctionContext,
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        auctionId = auctionId,
        createdAt = createdAt,
        ttlMs = ttlMs,
        originatingActivity = originatingActivity,
        source = source,
    )

    /**
     * The load completed and the wrapper is parked in the slot.
     */
    class Loaded(
        wrapper: TransferableFillWrapper,
        auctionContext: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        auctionId: String,
        createdAt: Long,
        ttlMs: Long,
        originatingActivity: Activity?,
        source: String = FillSource.PRESERVED,
    ) : FillEntry(
        wrapper = wrapper,
        auctionContext = auctionContext,
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        auctionId = auctionId,
        createdAt = createdAt,
        ttlMs = ttlMs,
        originatingActivity = originatingActivity,
        source = source,
    )
}
