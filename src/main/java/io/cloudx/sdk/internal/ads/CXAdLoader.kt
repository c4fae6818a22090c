package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.LossReason
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.randomUUID
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Lowest load time, in milliseconds, to leave an adapter.
 */
private const val MIN_ADAPTER_LOAD_BUDGET_MS = 100L

/**
 * Unified auction orchestrator for all ad formats.
 * Runs an auction, creates and loads the adapter of the highest-ranked bid, and falls back
 * to lower-ranked bids if that adapter fails to load. Only one ad is loaded successfully per
 * auction; bids ranked below the winner are tracked for analytics but never instantiated.
 *
 * The [createAdapter] lambda provides format-specific ad creation.
 */
internal class CXAdLoader<T : AdWrapper>(
    private val adUnitId: String,
    private val adUnitName: String,
    private val auctionCoordinator: AuctionCoordinator,
    private val adapterLoadTimeoutMillis: Long,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val adType: AdType,
    /**
     * Creates an ad adapter for the winning bid context.
     * Each format provides its own lambda that creates the appropriate wrapper types.
     */
    private val createAdapter: suspend (bidContext: BidContext) -> LoadedAd<T>,
    /**
     * Enables the optimistic path of [loadOrOptimistic] for single-bid auctions.
     */
    private val optimisticLoadingEnabled: Boolean = false,
    /**
     * Whether post-bid winner fallback is enabled. When true, auction results carry
     * `postBid = true`.
     */
    private val postBidEnabled: Boolean = false,
    /**
     * Adapter initialization gate consulted before each adapter is created (via
     * [createAdapterResult]). Suspends until the network's init has concluded and returns the
     * init [AdapterInitOutcome]; the wait is bounded by [adapterLoadTimeoutMillis], and a timeout
     * is mapped to [CloudXErrorCode.ADAPTER_LOAD_TIMEOUT].
     */
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
) : AdLoader<T> {

    internal val logger: CloudXLogger = CXLogger.forAdUnit("CXAdLoader", adUnitId)

    @Volatile
    var lastAuctionSnapshot: AuctionSnapshot = AuctionSnapshot()
        private set

    /**
     * Clears the telemetry dedup state for the auction of the last successful load, if any.
     */
    @Suppress("unused")
    fun clearAuctionDedup() {
        val auctionId = lastAuctionSnapshot.context?.auctionId ?: return
        eventTelemetryTracker.clearAuctionDedup(auctionId)
    }

    override fun clearAuctionDedup(auctionId: String) {
        eventTelemetryTracker.clearAuctionDedup(auctionId)
    }

    override fun release(loadedAd: LoadedAd<T>) {
        // Dedup state is cleared before destroying the wrapper; an ad without telemetry skips the
        // clear but is still destroyed.
        loadedAd.telemetry?.auction?.auctionId?.let(eventTelemetryTracker::clearAuctionDedup)
        loadedAd.wrapper.destroy()
    }

    /**
     * Executes the unified auction flow. The optional [orchestrationId] is passed on to the
     * auction and ends up in the telemetry context of the loaded ad.
     */
    override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<T>> {
        // Reset first so a failed load never leaves the snapshot of an earlier auction visible; it
        // is repopulated only by notifyWinner.
        lastAuctionSnapshot = AuctionSnapshot() // Clear snapshot at start of new load
        // The same id is used for the auction and the emitted results, so observers can join the
        // two.
        val auctionId = randomUUID() // Generate once at loader level — stable across auction + load
        val auctionResult = auctionCoordinator.runAuction(auctionId, loadStartTimeMs, orchestrationId)

        // Report no-fill auctions; other auction failures emit nothing
        if (auctionResult is CXResult.Failure && auctionResult.error.code == CloudXErrorCode.NO_FILL) {
            emitAuctionResult(auctionId, filled = false)
        }

        if (auctionResult !is CXResult.Success) return auctionResult as CXResult.Failure

        val loadResult = loadWinner(auctionResult.value)

        // Emit the load outcome for observers
        emitAuctionResult(auctionId, filled = loadResult.isSuccess,
            auctionPayload = auctionResult.value.auctionPayload)

        return loadResult
    }

    /**
     * Optimistically-loading counterpart to [load].
     *
     * When [optimisticLoadingEnabled] is set and the auction returned exactly one bid, the adapter
     * is created and returned right away as [OptimisticOutcome.Optimistic], while its creative load
     * runs in [scope] as the pending load. Every other case (auction failure, multiple bids, flag
     * off, adapter-creation failure) yields [OptimisticOutcome.Blocking].
     */
    suspend fun loadOrOptimistic(
        scope: CoroutineScope,
        loadStartTimeMs: Long = 0L,
    ): OptimisticOutcome<T> {
        lastAuctionSnapshot = AuctionSnapshot()
        val auctionId = randomUUID()
        val auctionResult = auctionCoordinator.runAuction(auctionId, loadStartTimeMs)

        if (auctionResult is CXResult.Failure) {
            if (auctionResult.error.code == CloudXErrorCode.NO_FILL) {
                emitAuctionResult(auctionId, filled = false)
            }
            return OptimisticOutcome.Blocking(CXResult.Failure(auctionResult.error))
        }

        val auction = (auctionResult as CXResult.Success).value

        // Only single-bid auctions are eligible for the optimistic path.
        if (!optimisticLoadingEnabled || auction.bids.size != 1) {
            val result = loadWinner(auction)
            emitAuctionResult(auctionId, filled = result.isSuccess, auctionPayload = auction.auctionPayload)
            return OptimisticOutcome.Blocking(result)
        }

        // Safe because the branch above guarantees exactly one bid here.
        val sole = auction.bids.single()
        val attemptStart = TimeSource.Monotonic.markNow()
        val created = createAdapterResult(auction, sole)
        val creationDuration = attemptStart.elapsedNow()
        val loadedAd = when (val result = created.result) {
            is CXResult.Success -> result.value
            is CXResult.Failure -> {
                // Creation-only failure: the duration excludes the gate wait just as in the
                // blocking path, keeping the metric comparable.
                val loadMs = loadDurationExcludingGate(creationDuration, created.gateWaitMs)
                trackAdapterLoad(auction, sole, loadMs, result.error)
                notifyBidError(auction, sole, result.error)
                emitAuctionResult(auctionId, filled = false, auctionPayload = auction.auctionPayload)
                return OptimisticOutcome.Blocking(result)
            }
        }

        // The creative load runs in the background; its duration and outcome are tracked when it settles.
        val remainingBudgetMs = remainingLoadBudgetMs(created.gateWaitMs)
        // ATOMIC start means the block always begins running even if scope is cancelled first, so
        // loadAdapter's cancellation handler still destroys the wrapper and the load is tracked or
        // the wrapper released.
        val pendingLoad: Deferred<CXResult<CloudXAd>> = scope.async(start = CoroutineStart.ATOMIC) {
            val loadStart = TimeSource.Monotonic.markNow()
            val loaded = loadAdapter(loadedAd.wrapper, timeoutMs = remainingBudgetMs)
            val loadMs = loadStart.elapsedNow().inWholeMilliseconds
            trackAdapterLoad(auction, sole, loadMs, loaded.failureOrNull())
            loaded
        }

        // The sole bid is registered as SERVED and the winner tracked before its creative has
        // loaded; the later outcome is only reported via trackAdapterLoad inside pendingLoad.
        registerBidOutcomes(auction.auctionId, sole, emptyList(), emptyList())
        val telemetry = notifyWinner(auction, sole)
        emitAuctionResult(auctionId, filled = true, auctionPayload = auction.auctionPayload)

        val returnedAd = loadedAd.copy(
            telemetry = telemetry,
        )
        return OptimisticOutcome.Optimistic(returnedAd, pendingLoad)
    }

    /**
     * Emits an auction result to the SDK-wide flow for observability.
     *
     * Creates a simple event object containing auction outcome metadata (including the loader's
     * base [adType]) and emits it via `tryEmit` (non-blocking, drops oldest on overflow).
     */
    private fun emitAuctionResult(
        auctionId: String,
        filled: Boolean,
        auctionPayload: String = "",
    ) {
        _auctionResults.tryEmit(AuctionResult(
            adType = adType,
            auctionId = auctionId,
            adUnitId = adUnitId,
            filled = filled,
            auctionPayload = auctionPayload,
            postBid = postBidEnabled,
        ))
    }

    /**
     * Iterates through candidates in rank order, attempting to load until one succeeds.
     *
     * On failure: logs warning, tracks loss with INTERNAL_ERROR, continues to next.
     * On success: tracks winner, tracks remaining as LOST_TO_HIGHER_BID.
     * All fail: returns the adapter error when there was a single candidate, NO_FILL otherwise.
     */
    private suspend fun loadWinner(auction: Auction): CXResult<LoadedAd<T>> = coroutineScope {
        val candidates = auction.bids

        if (candidates.isEmpty()) {
            // An empty bid list is reported as NO_FILL rather than an error; load then emits
            // filled = false for it.
            return@coroutineScope CloudXErrorCode.NO_FILL.toFailure("No bids to load")
        }

        // Iterate through candidates in rank order, attempting load until one succeeds.
        var lastError: CloudXError? = null
        // Bids whose creative failed to load before the winner; reported as FAILED_LOAD.
        val failedLoads = mutableListOf<Bid>()

        candidates.forEachIndexed { index, bid ->
            ensureActive()

            val loadStart = TimeSource.Monotonic.markNow()
            val attempt = createAndLoadAdapter(auction, bid)
            val loadMs = loadDurationExcludingGate(loadStart.elapsedNow(), attempt.gateWaitMs)
            trackAdapterLoad(auction = auction, bid= bid, durationMs = loadMs, error = attempt.result.failureOrNull())

            when (val result = attempt.result) {
                is CXResult.Success -> {
                    logger.i("Loaded: ${bid.adNetwork.networkName} (rank=${bid.rank})")
                    // Candidates ranked below the winner were never attempted and are tracked as lost
                    val notAttempted = candidates.drop(index + 1)
                    registerBidOutcomes(auction.auctionId, bid, failedLoads, notAttempted)
                    val telemetry = notifyWinner(auction, bid)
                    notifyLosers(auction, notAttempted)
                    return@coroutineScope result.value.copy(
                        telemetry = telemetry,
                    ).toSuccess()
                }

                is CXResult.Failure -> {
                    logger.w("Failed: ${bid.adNetwork.networkName} (rank=${bid.rank})")
                    lastError = result.error
                    failedLoads.add(bid)
                    notifyBidError(auction, bid, result.error)
                }
            }
        }

        // All candidates failed
        val candidatesSize = candidates.size
        val lastErrorNonNull = lastError

        // With one candidate its own error (for example a timeout) is more useful than NO_FILL;
        // with several, the mixed errors are collapsed into NO_FILL.
        if (candidatesSize == 1 && lastErrorNonNull != null) {
            return@coroutineScope lastErrorNonNull.toFailure()
        }

        return@coroutineScope CloudXErrorCode.NO_FILL.toFailure(
            "No fill - all $candidatesSize candidates failed to load"
        )
    }

    /**
     * Reports the per-bid outcomes of an auction: the served bid, the bids that failed to load
     * before it, and the bids that were never attempted.
     */
    internal fun registerBidOutcomes(auctionId: String, served: Bid, failedLoads: List<Bid>, notAttempted: List<Bid>) {
        val outcomes = ArrayList<TelemetryBidOutcome>(1 + failedLoads.size + notAttempted.size)
        outcomes.add(TelemetryBidOutcome(served.bidPayload, TelemetryBidOutcome.Outcome.SERVED))
        failedLoads.forEach { outcomes.add(TelemetryBidOutcome(it.bidPayload, TelemetryBidOutcome.Outcome.FAILED_LOAD)) }
        notAttempted.forEach { outcomes.add(TelemetryBidOutcome(it.bidPayload, TelemetryBidOutcome.Outcome.LOADED_NOT_SHOWN)) }
        eventTelemetryTracker.setBidOutcomes(auctionId, outcomes)
    }

    /**
     * Stores the winning bid in auction state and tracks the load success via [EventTelemetryTracker].
     *
     * @return fully populated [AdLoadTelemetry] for the loaded ad.
     */
    internal fun notifyWinner(auction: Auction, bid: Bid): AdLoadTelemetry {
        // The snapshot is written before trackLoadSuccess reads its context, so the non-null
        // assertions below hold; it is @Volatile because loads may run on different threads from
        // readers.
        lastAuctionSnapshot = AuctionSnapshot(
            context = toAuctionContext(auction, bid.adNetwork.networkName),
            auctionPayload = auction.auctionPayload
        )
        eventTelemetryTracker.trackLoadSuccess(
            auction = lastAuctionSnapshot.context!!,
            auctionPayload = auction.auctionPayload,
            bidPayload = bid.bidPayload,
        )
        // Built from the freshly set snapshot; concurrent loads on the same loader could overwrite
        // it between these lines.
        return AdLoadTelemetry(requireNotNull(lastAuctionSnapshot.context), auction.auctionPayload)
    }

    /**
     * Tracks losing bids as internal analytics loss with reason LOST_TO_HIGHER_BID.
     * No SDK-to-publisher callbacks are fired for losses.
     */
    internal fun notifyLosers(auction: Auction, losers: List<Bid>) {
        // Every loser gets its own loss event with no winner name in the context, carrying the
        // loser's own bid payload.
        losers.forEach { bid ->
            eventTelemetryTracker.trackLoss(
                auction = toAuctionContext(auction),
                auctionPayload = auction.auctionPayload,
                bidPayload = bid.bidPayload,
                lossReason = LossReason.LOST_TO_HIGHER_BID
            )
        }
    }

    internal fun notifyBidError(auction: Auction, bid: Bid, error: CloudXError) {
        // Load and creation failures are recorded as INTERNAL_ERROR losses, whatever the
        // underlying error code.
        eventTelemetryTracker.trackLoss(
            auction = toAuctionContext(auction),
            auctionPayload = auction.auctionPayload,
            bidPayload = bid.bidPayload,
            lossReason = LossReason.INTERNAL_ERROR,
            error = error,
        )
    }

    /**
     * Constructs a [TelemetryAuctionContext] from an [Auction] and the loader's immutable params.
     *
     * @param winningBidderName null for loss events (no winner); populated for win path.
     */
    private fun toAuctionContext(
        auction: Auction,
        winningBidderName: String? = null,
    ) = TelemetryAuctionContext(
        auctionId = auction.auctionId,
        adUnitId = adUnitId,
        orchestrationId = auction.orchestrationId,
        adUnitType = adType.name,
        adUnitName = adUnitName,
        winningBidderName = winningBidderName,
    )

    /**
     * Creates and loads an adapter for the given bid.
     *
     * 1. Calls [createAdapterResult], which waits on the adapter init gate and invokes the
     *    format-specific [createAdapter] lambda.
     * 2. Loads the created wrapper via [loadAdapter] within the load budget left after the init wait.
     * 3. Returns the attempt with the loaded [CloudXAd] copied onto the [LoadedAd]; on load failure
     *    [loadAdapter] has already destroyed the wrapper.
     */
    private suspend fun createAndLoadAdapter(auction: Auction, bid: Bid): CreateAttempt<LoadedAd<T>> {
        val createAttempt = createAdapterResult(auction, bid)

        val loadedAd = when (val result = createAttempt.result) {
            is CXResult.Success -> result.value
            is CXResult.Failure -> return createAttempt
        }

        val remainingBudgetMs = remainingLoadBudgetMs(createAttempt.gateWaitMs)
        val loadResult = loadAdapter(loadedAd.wrapper, timeoutMs = remainingBudgetMs)

        val load = when (loadResult) {
            is CXResult.Success -> CXResult.Success(
                loadedAd.copy(ad = loadResult.value),
            )

            is CXResult.Failure -> loadResult
        }
        return createAttempt.copy(result = load)
    }

    private fun loadDurationExcludingGate(measured: Duration, gateWaitMs: Long): Long =
        (measured.inWholeMilliseconds - gateWaitMs).coerceAtLeast(0L)

    private fun remainingLoadBudgetMs(gateWaitMs: Long): Long =
        (adapterLoadTimeoutMillis - gateWaitMs).coerceAtLeast(MIN_ADAPTER_LOAD_BUDGET_MS)

    private data class CreateAttempt<T>(
        val result: CXResult<T>,
        // Time spent awaiting adapter init; excluded from the adapter-load duration in telemetry.
        val gateWaitMs: Long,
    )

    private suspend fun createAdapterResult(auction: Auction, bid: Bid): CreateAttempt<LoadedAd<T>> {
        var gateWaitMs = 0L
        return try {
            // The gate wait uses the full adapterLoadTimeoutMillis; whatever it consumes is then
            // subtracted from the load budget, so init wait plus creative load roughly share one
            // budget.
            val outcome = withTimeoutOrNull(adapterLoadTimeoutMillis) {
                awaitAdapterInitConcluded(bid.adNetwork)
            }
            // Time spent waiting on init; the full timeout when the gate timed out.
            val waited = outcome?.waitedMs ?: adapterLoadTimeoutMillis
            gateWaitMs = waited
            // Report how long this load waited on adapter init.
            if (waited > 0L) {
                logger.i("Waited ${waited}ms for ${bid.adNetwork} init before load")
                metricsTelemetryTracker.track(
                    TelemetryMetric.AdapterLoadWaitedOnInit(
                        adNetwork = bid.adNetwork.networkName,
                        duration = waited,
                        timedOut = outcome == null,
                    )
                )
            }
            if (outcome == null) {
                logger.w("Init gate timed out after ${adapterLoadTimeoutMillis}ms for ${bid.adNetwork}")
                return CreateAttempt(
                    result = CloudXErrorCode.ADAPTER_LOAD_TIMEOUT.toFailure(
                        "Adapter init did not conclude within ${adapterLoadTimeoutMillis}ms"
                    ),
                    gateWaitMs = gateWaitMs,
                )
            }
            // A concluded but failed init stops this bid without creating an adapter; loadWinner
            // then moves to the next candidate.
            if (outcome.failed) {
                logger.w("${bid.adNetwork} init failed, not creating an adapter for this load")
                return CreateAttempt(
                    result = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toFailure(
                        "Adapter init failed for ${bid.adNetwork}"
                    ),
                    gateWaitMs = gateWaitMs,
                )
            }

            val bidContext = toBidContext(auction, bid)
            // Any exception from the format lambda is caught below and becomes an
            // ADAPTER_INITIALIZATION_ERROR, with gateWaitMs keeping the wait measured before the
            // throw.
            val ad = createAdapter(bidContext)
            // Stamp the orchestration id of the bid context onto the produced LoadedAd.
            CreateAttempt(
                result = ad.copy(
                    orchestrationId = bidContext.orchestrationId,
                ).toSuccess(),
                gateWaitMs = gateWaitMs,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.e("Failed to create ad", error)

            val cloudxError = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                "Adapter creation failed: ${error.message}",
                error,
            )
            eventTelemetryTracker.trackError(
                message = cloudxError.message,
                details = error.stackTraceToString(),
            )
            // Keeps the init wait measured before the failure, if any.
            CreateAttempt(
                result = CXResult.Failure(cloudxError),
                gateWaitMs = gateWaitMs,
            )
        }
    }

    /**
     * Loads the creative content for an adapter.
     *
     * - On success: returns `CXResult.Success(CloudXAd)` — the adapter is fully loaded and ready
     *   for display.
     * - On failure: destroys the adapter to release resources and returns the error.
     * - On cancellation: destroys the adapter and rethrows.
     */
    private suspend fun loadAdapter(adapter: T, timeoutMs: Long = adapterLoadTimeoutMillis): CXResult<CloudXAd> {
        return try {
            logger.d("Loading adapter (timeout=${timeoutMs}ms)")
            val result = withTimeout(timeoutMs) {
                adapter.load()
            }
            // A non-success result from load() does not throw, so the wrapper is destroyed here;
            // every failure path of this method destroys the adapter, leaving the caller nothing
            // to release.
            if (!result.isSuccess) {
                adapter.destroy()
            }
            result
        } catch (e: TimeoutCancellationException) {
            logger.w("Load timeout ${timeoutMs}ms", e)
            val error = CloudXErrorCode.ADAPTER_LOAD_TIMEOUT.toCloudXError(
                "Adapter load timeout after ${timeoutMs}ms",
                e,
            )
            adapter.destroy()
            CXResult.Failure(error)
        } catch (error: CancellationException) {
            adapter.destroy()
            throw error
        } catch (error: Exception) {
            logger.e("Load failed", error)

            // Unexpected exceptions from load() are reported as INTERNAL_ERROR and sent to error
            // telemetry, unlike timeouts which are only logged.
            val cloudxError = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                "Adapter loading failed: ${error.message}",
                error,
            )
            eventTelemetryTracker.trackError(
                message = cloudxError.message,
                details = error.stackTraceToString(),
            )
            adapter.destroy()
            CXResult.Failure(cloudxError)
        } catch (error: Throwable) {
            adapter.destroy()
            throw error
        }
    }

    /**
     * Tracks the adapter load of a bid for diagnostics.
     *
     * @param durationMs Time spent on adapter creation and load, excluding the init wait where known.
     */
    internal fun trackAdapterLoad(auction: Auction, bid: Bid, durationMs: Long, error: CloudXError?) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterLoad(
                auction = toAuctionContext(auction),
                auctionPayload = auction.auctionPayload,
                bidPayload = bid.bidPayload,
                duration = durationMs,
                error = error?.toTelemetryError(),
            )
        )
    }

    /**
     * Builds the [BidContext] handed to [createAdapter] from the auction, the bid and this
     * loader's immutable base fields.
     */
    private fun toBidContext(auction: Auction, bid: Bid): BidContext = BidContext(
        auctionId = auction.auctionId,
        adUnitId = adUnitId,
        adUnitName = adUnitName,
        adType = adType,
        auctionPayload = auction.auctionPayload,
        arbiterAuctionPayload = auction.arbiterAuctionPayload,
        bid = bid,
        orchestrationId = auction.orchestrationId,
    )

    data class AuctionSnapshot(
        val context: TelemetryAuctionContext? = null,
        val auctionPayload: String = "",
    )

    /**
     * Result shape of [loadOrOptimistic].
     */
    sealed class OptimisticOutcome<T : AdWrapper> {
        /** Single-bid + flag-on path — `loadedAd` is returned immediately; [pendingLoad] settles the creative load. */
        data class Optimistic<T : AdWrapper>(
            val loadedAd: LoadedAd<T>,
            val pendingLoad: Deferred<CXResult<CloudXAd>>,
        ) : OptimisticOutcome<T>()

        /** All other paths — auction failure, flag off, multiple bids or adapter-creation failure. */
        data class Blocking<T : AdWrapper>(val result: CXResult<LoadedAd<T>>) : OptimisticOutcome<T>()
    }

    companion object {
        /**
         * Broadcasts [AuctionResult] events.
         * `tryEmit` with `DROP_OLDEST` ensures no blocking if the buffer is full.
         */
        private val _auctionResults = MutableSharedFlow<AuctionResult>(
            replay = 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
        val auctionResults: SharedFlow<AuctionResult> = _auctionResults.asSharedFlow()
    }
}
