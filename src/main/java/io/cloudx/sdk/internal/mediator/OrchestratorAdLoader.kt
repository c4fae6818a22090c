/*
 * Loads one fullscreen ad by running a configured plan of mediator attempts and returning the
 * single ad that wins. Groups are tried in order and stop at the first group that yields an ad.
 * Attempts inside a group load concurrently, and an arbiter picks among several successes. An
 * optional post-bid attempt then runs with the standard winner's revenue as its floor and may
 * replace that winner. Each level uses try/finally to release every loaded ad it does not pass
 * upward. Each load call emits one orchestrator selection event, and each attempt not named
 * "cloudx" emits one adapter-load metric.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Wraps a CloudX loader (cxAdLoader) and serves the same AdLoader contract. Attempts named
 * "cloudx" go to that loader, and every other mediator is built through createMediatorWrapper. The
 * arbiter, ID generator, clock and logger are injectable and have defaults.
 */
internal class OrchestratorAdLoader<T : FullscreenAdWrapper<*>>(
    private val adUnitId: String,
    private val adUnitName: String?,
    private val adType: AdType,
    private val loadPlan: Config.LoadPlan,
    private val cxAdLoader: AdLoader<T>,
    private val createMediatorWrapper: (Config.MediatorAttempt, MediatorAdLifecycleTracker) -> CXResult<T>,
    private val createMediatorAdLifecycleTracker: (TelemetryAuctionContext) -> MediatorAdLifecycleTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val selectCandidate: suspend (List<OrchestratorAdCandidate<T>>) -> OrchestratorAdCandidate<T>? =
        OrchestratorCandidateSelector<T>()::select,
    private val orchestrationIdProvider: () -> String = ::randomUUID,
    private val logger: CloudXLogger = CXLogger.forAdUnit("OrchestratorAdLoader", adUnitId),
) : AdLoader<T> {

    /**
     * A null orchestrationId is replaced by a generated one, and that ID is shared by every
     * attempt and telemetry record of this call. An invalid plan is reported and returned before
     * any attempt starts. On success the returned LoadedAd is a copy stamped with the resolved
     * orchestration ID.
     */
    override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<T>> {
        val resolvedOrchestrationId = orchestrationId ?: orchestrationIdProvider()
        val validationFailure = validatePlan()
        if (validationFailure != null) {
            trackSelection(resolvedOrchestrationId, validationFailure)
            return validationFailure
        }

        logger.d(
            "Starting Orchestrator load with ${loadPlan.groups.size} standard groups, postBid=${loadPlan.postBid?.mediatorName ?: "none"}",
        )
        val standardResult = loadStandardWaterfall(loadStartTimeMs, resolvedOrchestrationId)
        // The post-bid step runs whether or not the standard waterfall succeeded. The elvis
        // fallback applies only when the plan has no post-bid entry, because loadPostBid always
        // returns a result.
        val loadResult = loadPlan.postBid?.let { postBid ->
            loadPostBid(postBid, standardResult, loadStartTimeMs, resolvedOrchestrationId)
        } ?: standardResult

        trackSelection(resolvedOrchestrationId, loadResult)
        return when (loadResult) {
            is CXResult.Success -> CXResult.Success(
                loadResult.value.loadedAd.copy(orchestrationId = resolvedOrchestrationId),
            )

            is CXResult.Failure -> loadResult
        }
    }

    /**
     * Release is delegated to cxAdLoader for every ad this loader hands out, including ads from
     * external mediators.
     */
    override fun release(loadedAd: LoadedAd<T>) {
        cxAdLoader.release(loadedAd)
    }

    override fun clearAuctionDedup(auctionId: String) {
        cxAdLoader.clearAuctionDedup(auctionId)
    }

    /**
     * Runs groups one after another and returns the first group's winner. Later groups are not
     * started once a group succeeds. Each failed group adds exactly one error. For example, three
     * groups that all fail give three errors, which collapse to MEDIATOR_NO_FILL, while a
     * one-group plan keeps that group's own error.
     */
    private suspend fun loadStandardWaterfall(
        loadStartTimeMs: Long,
        orchestrationId: String,
    ): CXResult<OrchestratorAdCandidate<T>> {
        val failures = mutableListOf<CloudXError>()
        var groupPosition = "0/0"

        // ensureActive stops the waterfall between groups if the caller was cancelled.
        loadPlan.groups.forEachIndexed { index, group ->
            coroutineContext.ensureActive()

            groupPosition = "${index + 1}/${loadPlan.groups.size}"
            logger.d("Loading Orchestrator group $groupPosition with ${group.mediators.size} attempts")

            val result = loadGroup(
                group = group,
                groupPosition = groupPosition,
                loadStartTimeMs = loadStartTimeMs,
                orchestrationId = orchestrationId,
            )

            when (result) {
                is CXResult.Success -> {
                    val candidate = result.value
                    logger.i(
                        "Selected standard mediator=${candidate.attempt.mediatorName}, network=${candidate.loadedAd.ad.networkName}, group=$groupPosition",
                    )
                    return candidate.toSuccess()
                }

                is CXResult.Failure -> failures += result.error
            }
        }

        logger.w("Standard Orchestrator waterfall exhausted after ${failures.size} failed groups")
        return collapseFailures(failures)
    }

    private suspend fun loadPostBid(
        postBid: Config.PostBid,
        standardResult: CXResult<OrchestratorAdCandidate<T>>,
        loadStartTimeMs: Long,
        orchestrationId: String,
    ): CXResult<OrchestratorAdCandidate<T>> {
        // A failed standard result leaves both the candidate and the floor null, so the post-bid
        // attempt then loads without a floor.
        val standardCandidate = (standardResult as? CXResult.Success)?.value
        val floorRevenuePerImpressionUsd = standardCandidate?.loadedAd?.ad?.revenue
        // Set only after loadAttempt returns. If loadAttempt throws, for example on cancellation,
        // the finally block releases the retained standard candidate so it does not leak.
        var resultConsumed = false

        logger.d(
            "Loading Post Bid mediator=${postBid.mediatorName}, " +
                "floorRevenuePerImpressionUsd=${floorRevenuePerImpressionUsd ?: "none"}, " +
                "retainedMediator=${standardCandidate?.attempt?.mediatorName ?: "none"}",
        )

        return try {
            val postBidResult = loadAttempt(
                attempt = postBid,
                loadStartTimeMs = loadStartTimeMs,
                orchestrationId = orchestrationId,
                floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd,
            )
            resultConsumed = true
            when (postBidResult) {
                is CXResult.Success -> {
                    val postBidCandidate = postBidResult.value
                    logger.i(
                        "Selected Post Bid mediator=${postBid.mediatorName}, network=${postBidCandidate.loadedAd.ad.networkName}, revenue=${postBidCandidate.loadedAd.ad.revenue}, replacedRetainedCandidate=${standardCandidate != null}",
                    )
                    // The identity check keeps the ad being returned from being released when it
                    // is the same object as the standard candidate.
                    if (standardCandidate != null && standardCandidate !== postBidCandidate) {
                        release(standardCandidate.loadedAd)
                        logger.d("Discarded standard mediator=${standardCandidate.attempt.mediatorName} after Post Bid")
                    }
                    postBidResult
                }

                is CXResult.Failure -> {
                    logger.w("Failed Post Bid mediator=${postBid.mediatorName}: ${postBidResult.error.formattedMessage}")
                    // With no standard candidate, standardResult must be a Failure, so the cast
                    // holds. Two errors always collapse to MEDIATOR_NO_FILL.
                    when (standardCandidate == null) {
                        true -> collapseFailures(
                            listOf(
                                (standardResult as CXResult.Failure).error,
                                postBidResult.error,
                            ),
                        )

                        false -> {
                            val retainedCandidate = requireNotNull(standardCandidate)
                            // The retained standard ad is returned only if its wrapper still
                            // reports ready. Otherwise it is released and the post-bid failure is
                            // returned in its place.
                            if (!retainedCandidate.loadedAd.wrapper.isAdReady()) {
                                logger.w("Discarding expired standard mediator=${retainedCandidate.attempt.mediatorName} after Post Bid failure")
                                release(retainedCandidate.loadedAd)
                                logger.d("Discarded standard mediator=${retainedCandidate.attempt.mediatorName} after Post Bid")
                                postBidResult
                            } else {
                                logger.i("Retained standard mediator=${retainedCandidate.attempt.mediatorName} after Post Bid failure")
                                retainedCandidate.toSuccess()
                            }
                        }
                    }
                }
            }
        } finally {
            if (!resultConsumed && standardCandidate != null) {
                release(standardCandidate.loadedAd)
                logger.d("Discarded standard mediator=${standardCandidate.attempt.mediatorName} after Post Bid")
            }
        }
    }

    /**
     * Starts every attempt of the group at once inside coroutineScope, and awaitAll returns
     * results in the group's configured order. A single success is taken directly, and several go
     * to selectCandidate. Each success is also queued in loadedCandidates as it arrives. The
     * finally block can then release it even if the scope fails, a sibling throws, or selection
     * throws.
     */
    private suspend fun loadGroup(
        group: Config.LoadGroup,
        groupPosition: String,
        loadStartTimeMs: Long,
        orchestrationId: String,
    ): CXResult<OrchestratorAdCandidate<T>> {
        // A concurrent queue is used because async children add to it independently.
        val loadedCandidates = ConcurrentLinkedQueue<OrchestratorAdCandidate<T>>()
        var winner: OrchestratorAdCandidate<T>? = null

        try {
            // If any child throws, coroutineScope cancels the siblings and rethrows. Candidates
            // already queued are still released by the finally block.
            val results = coroutineScope {
                group.mediators
                    .mapIndexed { index, attempt ->
                        async {
                            val entryPosition = "${index + 1}/${group.mediators.size}"
                            logger.d(
                                "Loading mediator=${attempt.mediatorName}, group=$groupPosition, entry=$entryPosition, timeoutMs=${attempt.timeoutMs ?: "none"}",
                            )
                            val attemptResult = loadAttempt(attempt, loadStartTimeMs, orchestrationId)
                            when (attemptResult) {
                                is CXResult.Success -> {
                                    loadedCandidates.add(attemptResult.value)
                                    logger.d(
                                        "Loaded mediator=${attempt.mediatorName}, network=${attemptResult.value.loadedAd.ad.networkName}, revenue=${attemptResult.value.loadedAd.ad.revenue}, group=$groupPosition, entry=$entryPosition",
                                    )
                                }

                                is CXResult.Failure -> {
                                    logger.w("Failed mediator=${attempt.mediatorName}, group=$groupPosition, entry=$entryPosition: ${attemptResult.error.formattedMessage}")
                                }
                            }
                            attemptResult
                        }
                    }.awaitAll()
            }

            val candidates = results
                .mapNotNull { result -> (result as? CXResult.Success)?.value }

            if (candidates.isEmpty()) {
                // When every attempt failed, their errors are collapsed. One attempt keeps its
                // error, and several become MEDIATOR_NO_FILL.
                return collapseFailures(results.mapNotNull { (it as? CXResult.Failure)?.error })
            }

            val selectedCandidate = if (candidates.size == 1) {
                candidates.first()
            } else {
                logger.d("Selecting ${candidates.size} candidates with the arbiter for group=$groupPosition")
                selectCandidate(candidates)
            }
            // The arbiter's pick counts only if it is one of these exact candidate objects. A null
            // or foreign result becomes MEDIATOR_NO_FILL, and every candidate is then released as
            // a loser.
            winner = candidates.firstOrNull { it === selectedCandidate }
            if (winner == null) {
                logger.w("The arbiter did not select a candidate for group=$groupPosition")
                return CloudXErrorCode.MEDIATOR_NO_FILL.toFailure("No Orchestrator candidate was selected")
            }
            return winner.toSuccess()
        } finally {
            // Every loaded candidate that did not win is released.
            val selectedCandidate = winner
            // When winner is null, for example after an exception or a rejected pick, all loaded
            // candidates count as losers.
            val losers = loadedCandidates.filter { it !== selectedCandidate }
            loadedCandidates.clear()
            losers.forEach { release(it.loadedAd) }
            if (losers.isNotEmpty()) {
                logger.d("Discarded ${losers.size} losing candidates for group=$groupPosition")
            }
        }
    }

    /**
     * Runs one attempt, optionally bounded by timeoutMs, and records its metric. An attempt named
     * "cloudx" has no telemetry context, so it calls cxAdLoader, ignores the floor and emits no
     * adapter-load metric. Any candidate loaded but not returned, for example because cancellation
     * arrives after the load, is released in finally.
     */
    private suspend fun loadAttempt(
        attempt: Config.MediatorAttempt,
        loadStartTimeMs: Long,
        orchestrationId: String,
        floorRevenuePerImpressionUsd: Double? = null,
    ): CXResult<OrchestratorAdCandidate<T>> {
        val timeoutMs = attempt.timeoutMs
        val attemptStartMs = timeProvider.uptimeMillis()
        // The exact, case-sensitive name comparison chooses the CloudX path. Each other attempt
        // gets its own fresh auction context.
        val mediatorAuctionContext = if (attempt.mediatorName == CLOUDX_MEDIATOR_NAME) {
            null
        } else {
            mediatorAuctionContext(attempt, orchestrationId)
        }
        // Loaded candidate still owned by this attempt; released on exit unless handed to the caller.
        var completedCandidate: OrchestratorAdCandidate<T>? = null

        suspend fun loadSource(): CXResult<OrchestratorAdCandidate<T>> {
            val loadResult = if (mediatorAuctionContext == null) {
                cxAdLoader.load(loadStartTimeMs, orchestrationId)
            } else {
                executeMediatorAttempt(
                    attempt = attempt,
                    attemptContext = mediatorAuctionContext,
                    floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd,
                )
            }
            return when (loadResult) {
                is CXResult.Success -> {
                    val candidate = OrchestratorAdCandidate(
                        attempt = attempt,
                        loadedAd = loadResult.value,
                    )
                    // Recorded so the finally block below owns this ad until the result is handed
                    // back.
                    completedCandidate = candidate
                    CXResult.Success(candidate)
                }

                is CXResult.Failure -> loadResult
            }
        }

        return try {
            val result = if (timeoutMs == null) {
                loadSource()
            } else {
                // withTimeoutOrNull gives null when timeoutMs elapses first, which is turned into
                // MEDIATOR_TIMEOUT below.
                withTimeoutOrNull(timeoutMs) { loadSource() }
            }
            // withTimeoutOrNull absorbs only its own timeout. This check rethrows an outer
            // cancellation instead of reporting it as a timeout or a success.
            coroutineContext.ensureActive()

            if (result == null) {
                // For a mediator named "x" with timeoutMs 3000, the message reads "x attempt timed
                // out after 3000ms".
                val timeoutResult = CloudXErrorCode.MEDIATOR_TIMEOUT.toFailure(
                    "${attempt.mediatorName} attempt timed out after ${timeoutMs}ms",
                )
                trackMediatorLoad(mediatorAuctionContext, attemptStartMs, timeoutResult)
                timeoutResult
            } else {
                trackMediatorLoad(mediatorAuctionContext, attemptStartMs, result)
                // Clearing the field transfers ownership to the caller, so finally does not
                // release the returned ad.
                completedCandidate = null
                result
            }
        } finally {
            completedCandidate?.loadedAd?.let { release(it) }
        }
    }

    /**
     * Builds a wrapper with a lifecycle tracker bound to this attempt's context, then loads it
     * with the optional floor. A creation failure returns at once and leaves nothing to destroy.
     * On success the LoadedAd carries the attempt context with winningBidderName set from the
     * network name, where a blank name becomes null, and it is marked EXTERNAL_MEDIATOR.
     */
    private suspend fun executeMediatorAttempt(
        attempt: Config.MediatorAttempt,
        attemptContext: TelemetryAuctionContext,
        floorRevenuePerImpressionUsd: Double?,
    ): CXResult<LoadedAd<T>> {
        val createResult = createMediatorWrapper(attempt, createMediatorAdLifecycleTracker(attemptContext))
        val wrapper = when (createResult) {
            is CXResult.Success -> createResult.value
            is CXResult.Failure -> return createResult
        }
        // The wrapper is destroyed here unless it was handed over inside a loaded ad.
        var destroyWrapper = true
        // destroyWrapper turns false only on a successful load. A failed load, a thrown exception
        // or a cancellation, which is rethrown unchanged, all destroy the wrapper in finally.
        return try {
            when (
                val result = wrapper.load(
                    AdWrapperLoadParams(
                        floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd,
                    ),
                )
            ) {
                is CXResult.Success -> {
                    destroyWrapper = false
                    CXResult.Success(
                        LoadedAd(
                            wrapper = wrapper,
                            ad = result.value,
                            telemetry = AdLoadTelemetry(
                                auction = attemptContext.copy(
                                    winningBidderName = result.value.networkName.ifBlank { null },
                                ),
                                auctionPayload = "",
                            ),
                            origin = AdOrigin.EXTERNAL_MEDIATOR,
                        ),
                    )
                }

                is CXResult.Failure -> result
            }
        } catch (exception: CancellationException) {
            throw exception
        } finally {
            if (destroyWrapper) {
                wrapper.destroy()
            }
        }
    }

    /**
     * Each attempt gets a new random auctionId but shares the call's orchestrationId, so attempts
     * of one load can be grouped by that ID.
     */
    private fun mediatorAuctionContext(
        attempt: Config.MediatorAttempt,
        orchestrationId: String,
    ): TelemetryAuctionContext = TelemetryAuctionContext(
        auctionId = randomUUID(),
        adUnitId = adUnitId,
        orchestrationId = orchestrationId,
        adUnitType = adType.name,
        adUnitName = adUnitName,
        mediatorName = attempt.mediatorName,
    )

    /**
     * Emits no metric for the CloudX path, where the context is null. The duration runs from the
     * attempt's start, including wrapper creation and any wait up to the timeout. For example, a
     * start at uptime 1000 and a finish at 1450 gives 450. On success the auction reported is the
     * loaded ad's context, which includes the winning bidder.
     */
    private fun trackMediatorLoad(
        attemptContext: TelemetryAuctionContext?,
        attemptStartMs: Long,
        result: CXResult<OrchestratorAdCandidate<T>>,
    ) {
        if (attemptContext == null) {
            return
        }
        val successContext = (result as? CXResult.Success<OrchestratorAdCandidate<T>>)
            ?.value
            ?.loadedAd
            ?.telemetry
            ?.auction
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterLoad(
                auction = successContext ?: attemptContext,
                duration = timeProvider.uptimeMillis() - attemptStartMs,
                error = (result as? CXResult.Failure)?.error?.toTelemetryError(),
            ),
        )
    }

    /**
     * Reports the final outcome once per load. A success uses the winning ad's auction context and
     * payload, and a failure uses a fallback context and attaches the error.
     */
    private fun trackSelection(orchestrationId: String, result: CXResult<OrchestratorAdCandidate<T>>) {
        val success = (result as? CXResult.Success<OrchestratorAdCandidate<T>>)?.value
        val successTelemetry = success?.loadedAd?.telemetry
        eventTelemetryTracker.trackOrchestratorSelection(
            auction = successTelemetry?.auction
                ?: selectionFallbackContext(orchestrationId),
            auctionPayload = successTelemetry?.auctionPayload.orEmpty(),
            error = (result as? CXResult.Failure)?.error,
        )
    }

    /**
     * Without a winning ad there is no auction ID, so the orchestration ID fills both fields and
     * no mediator name is set.
     */
    private fun selectionFallbackContext(orchestrationId: String): TelemetryAuctionContext =
        TelemetryAuctionContext(
            auctionId = orchestrationId,
            adUnitId = adUnitId,
            orchestrationId = orchestrationId,
            adUnitType = adType.name,
            adUnitName = adUnitName,
        )

    /**
     * Rejects a plan with no groups or with any empty group, returning
     * MEDIATOR_INVALID_CONFIGURATION. The post-bid entry is not checked here.
     */
    private fun validatePlan(): CXResult.Failure? {
        if (loadPlan.groups.isEmpty()) {
            return invalidPlan("Orchestrator load plan has no groups")
        }
        loadPlan.groups.forEach { group ->
            if (group.mediators.isEmpty()) {
                return invalidPlan("Orchestrator load plan contains an empty group")
            }
        }
        return null
    }

    private fun invalidPlan(message: String): CXResult.Failure {
        logger.e(message)
        return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(message)
    }

    /**
     * Exactly one error is passed through unchanged. Zero or several errors are replaced by a
     * generic MEDIATOR_NO_FILL, which drops their individual details.
     */
    private fun collapseFailures(failures: List<CloudXError>): CXResult.Failure = if (failures.size == 1) {
        failures.single().toFailure()
    } else {
        CloudXErrorCode.MEDIATOR_NO_FILL.toFailure("No mediator produced an ad")
    }

    private companion object {
        /**
         * Compared exactly against each attempt's mediatorName to route that attempt to
         * cxAdLoader.
         */
        const val CLOUDX_MEDIATOR_NAME = "cloudx"
    }
}
