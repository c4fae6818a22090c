package io.cloudx.sdk.internal.bid

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gathers per-network bid-request extras from the adapters'
 * `CloudXAdapterBidRequestExtrasProvider`s, serving warm tokens from the
 * store when one is set and fetching the rest live.
 *
 * A network is collected only once its adapter is ready, or once its init has
 * started when its token strategy is on-init-start.
 */
internal class AdapterBidRequestExtrasCollector(
    private val context: Context,
    private val providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    private val readiness: AdapterReadinessRegistry,
    private val bidderInitData: Map<AdNetwork, Bundle>,
    private val timeoutsMs: Map<AdNetwork, Long> = emptyMap(),
    private val metricsTelemetryTracker: MetricsTelemetryTracker? = null,
    private val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
    // Optional warm-token store and live-fetch coalescer; without them every
    // token is fetched live.
    private val store: BidTokenStore? = null,
    private val coalescer: BidTokenCollectionCoalescer? = null,
    // Told about the slots emptied by a collection that failed or was cancelled.
    private val abandonedTakeRefiller: BidTokenRefiller? = null,
    private val strategyFor: (AdNetwork) -> TokenStrategy = { TokenStrategy.AFTER_INIT },
    private val extrasTimeoutMsFor: (AdNetwork) -> Long = { Long.MAX_VALUE },
    private val batchTimeoutMsFor: (AdNetwork) -> Long = { Long.MAX_VALUE },
    // The session's (adUnitId, adFormat) token slot for a network, or null when
    // there is none.
    private val sessionTokenTarget: (AdNetwork) -> Pair<String, CloudXAdFormat>? = { null },
) {
    private val logger: CloudXLogger = CXLogger.forComponent("AdapterBidRequestExtrasCollector")

    /**
     * The collected extras plus the store slots emptied by taking tokens for them.
     */
    data class CollectedExtras(
        val extras: Map<AdNetwork, Bundle>,
        val emptiedSlots: Set<BidTokenRefillTarget>,
    )

    /**
     * Collects extras for every eligible network and records the batch's
     * duration. Store-warm tokens are used as they are; the rest are fetched in
     * parallel, and networks still running at the batch deadline are dropped
     * from the result. Networks not yet eligible or whose collection returns no
     * extras are omitted from the returned map.
     */
    suspend fun collect(
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): CollectedExtras {
        val eligibleProviders = providers.filterKeys { network ->
            isEligible(network)
        }
        // Returning early here skips both the log and the batch telemetry when nothing is
        // eligible.
        if (eligibleProviders.isEmpty()) return CollectedExtras(emptyMap(), emptySet())
        logger.i(
            "Collecting bid request extras for: ${
                eligibleProviders.keys.map { it.networkName }.sorted().joinToString()
            }",
        )
        // The monotonic mark keeps the batch duration unaffected by wall-clock changes. It covers
        // store takes and live fetches together.
        val batchStart = TimeSource.Monotonic.markNow()
        val collected = collectBidRequestExtras(
            eligibleProviders = eligibleProviders,
            adUnitId = adUnitId,
            adFormat = adFormat,
        )
        metricsTelemetryTracker?.track(
            TelemetryMetric.BidTokenCollectionAll(
                batchStart.elapsedNow().inWholeMilliseconds,
                eligibleProviders.size,
            ),
        )
        return collected
    }

    private suspend fun collectBidRequestExtras(
        eligibleProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): CollectedExtras = coroutineScope {
        val emptiedSlots = mutableSetOf<BidTokenRefillTarget>()
        // The emptied slots are filled by collectWithTakenSlots while store tokens are taken, so a
        // later failure or cancellation still sees them here.
        try {
            collectWithTakenSlots(eligibleProviders, adUnitId, adFormat, emptiedSlots)
        } catch (t: Throwable) {
            // The collection was abandoned after tokens were already taken from
            // the store, so their slots are handed to the refiller.
            if (emptiedSlots.isNotEmpty()) {
                // A copy is passed, so the refiller never shares the mutable set.
                abandonedTakeRefiller?.onBidRequestSent(emptiedSlots.toSet())
            }
            // The original throwable, including a CancellationException, is rethrown so
            // cancellation still propagates to the caller.
            throw t
        }
    }

    private suspend fun collectWithTakenSlots(
        eligibleProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        emptiedSlots: MutableSet<BidTokenRefillTarget>,
    ): CollectedExtras = coroutineScope {
        // Pull every store-warm token first and record the slot each pull emptied.
        val fromStore: Map<AdNetwork, Bundle> = eligibleProviders.mapNotNull { (network, _) ->
            takeFromStore(network, adUnitId, adFormat, emptiedSlots)?.let { network to it }
        }.toMap()

        // Only the store misses are fetched live.
        val live = eligibleProviders.filterKeys { it !in fromStore }
        val perNetworkDeferred = live.map { (network, provider) ->
            network to async { collectLive(network, provider, adUnitId, adFormat)?.let { network to it } }
        }
        // The batch waits up to the largest per-network batch timeout; networks
        // still running then are dropped from this request and cancelled.
        val deadlineMs = live.keys.maxOfOrNull { batchTimeoutMsFor(it) } ?: Long.MAX_VALUE
        // withTimeoutOrNull also returns null if the block itself yields null, but awaitAll gives
        // a list, so null here always means the deadline passed. With no live networks the list is
        // empty and the wait ends at once.
        val liveResults = withTimeoutOrNull(deadlineMs) {
            perNetworkDeferred.map { it.second }.awaitAll()
        } ?: run {
            // Evaluated before the cancel below, so "dropped" lists exactly the networks whose
            // collection had not finished when the deadline hit.
            val dropped = perNetworkDeferred
                .filter { !it.second.isCompleted }
                .map { it.first }
            logger.i(
                "Bid token batch hit its ${deadlineMs}ms deadline, " +
                    "dropping from this request: ${
                        dropped.map { it.networkName }.sorted().joinToString()
                    }",
            )
            // Keep what finished before the deadline, report the rest as null.
            perNetworkDeferred
                .map { (_, deferred) ->
                    if (deferred.isCompleted) deferred.getCompleted() else null
                }
                .also { perNetworkDeferred.forEach { (_, deferred) -> deferred.cancel() } }
        }
        // Store hits and live results cover disjoint networks, so the map sum cannot overwrite one
        // with the other. A null live result, from a timeout, a failure or a drop, leaves its
        // network out.
        CollectedExtras(fromStore + liveResults.filterNotNull().toMap(), emptiedSlots.toSet())
    }

    private fun isEligible(network: AdNetwork): Boolean {
        // Readiness is checked first, so a ready network is eligible regardless of its token
        // strategy.
        if (readiness.isReady(network)) return true
        // A failed init yields no extras, whatever the strategy.
        if (readiness.isFailed(network)) return false
        // A started init gives extras early only to on-init-start networks.
        return readiness.isStarted(network) &&
            strategyFor(network) == TokenStrategy.ON_INIT_START
    }

    /**
     * Maps a network to the store slot a take empties: placement-scoped networks
     * use the request's unit and format; format-scoped networks the session's
     * target unit (or the request's) with the request's format; all others the
     * session's full target, or nothing when there is none.
     */
    private fun refillTargetFor(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): BidTokenRefillTarget? {
        val scope = network.bidTokenScope()
        return when {
            // Placement scope takes precedence, so a network that is both placement- and
            // format-scoped is keyed by the request's unit.
            scope.isPlacementScoped ->
                BidTokenRefillTarget(network, adUnitId, adFormat)
            scope.isFormatScoped -> {
                val target = sessionTokenTarget(network)?.first ?: adUnitId
                BidTokenRefillTarget(network, target, adFormat)
            }
            else -> sessionTokenTarget(network)?.let {
                BidTokenRefillTarget(network, it.first, it.second)
            }
        }
    }

    /** Pulls a warm token from the store, recording telemetry + the refill slot. */
    private fun takeFromStore(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        emptiedSlots: MutableSet<BidTokenRefillTarget>,
    ): Bundle? {
        val activeStore = store ?: return null
        val (state, token) = activeStore.takeWithState(network, adUnitId, adFormat)
        // A hit returns the token as-is, with no live fetch, and marks its slot for refill.
        if (token != null) {
            metricsTelemetryTracker?.track(TelemetryMetric.TokenStoreHit(network.networkName))
            logger.i("Serving prewarmed bid token for $network")
            refillTargetFor(network, adUnitId, adFormat)?.let(emptiedSlots::add)
            return token
        }
        when (state) {
            BidTokenStore.State.STALE -> {
                // A stale token still empties its slot, so it is refilled too.
                refillTargetFor(network, adUnitId, adFormat)?.let(emptiedSlots::add)
                metricsTelemetryTracker?.track(TelemetryMetric.TokenStoreStale(network.networkName))
            }
            else -> metricsTelemetryTracker?.track(TelemetryMetric.TokenStoreMiss(network.networkName))
        }
        return null
    }

    /**
     * Fetches a token live: through the coalescer, bounded by
     * [extrasTimeoutMsFor], when one is set, otherwise as a plain [collectOne].
     */
    private suspend fun collectLive(
        network: AdNetwork,
        provider: CloudXAdapterBidRequestExtrasProvider,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): Bundle? {
        // Without a coalescer, collectOne uses the timeoutsMs map rather than extrasTimeoutMsFor.
        val activeCoalescer = coalescer
            ?: return collectOne(network, provider, adUnitId, adFormat).successOrNull()
        return activeCoalescer.collect(
            network = network,
            adFormat = adFormat,
            adUnitId = adUnitId,
            timeoutMs = extrasTimeoutMsFor(network),
        ).successOrNull()
    }

    /**
     * Collects extras for a single provider. On success the returned result
     * carries the bundle; on timeout or provider failure it carries a
     * [CloudXError] describing the problem. All outcomes emit telemetry.
     */
    internal suspend fun collectOne(
        network: AdNetwork,
        provider: CloudXAdapterBidRequestExtrasProvider,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        timeoutMs: Long? = timeoutsMs[network] ?: Long.MAX_VALUE,
    ): CXResult<Bundle> {
        val start = TimeSource.Monotonic.markNow()
        logger.i("Collecting bid request extras for $network")

        // An enclosing timeout that cancels this collection is still recorded as
        // a timed-out collection before it is rethrown.
        return try {
            collectOneTracked(network, provider, adUnitId, adFormat, timeoutMs, start)
        } catch (e: TimeoutCancellationException) {
            trackBidRequestExtrasCollection(
                network = network,
                durationMs = start.elapsedNow().inWholeMilliseconds,
                error = toFailure(
                    errorCode = CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT,
                    message = "Bid token collection cancelled by an enclosing timeout",
                ).failureOrNull(),
            )
            // Rethrowing keeps the enclosing timeout's cancellation intact. The telemetry above is
            // the only side effect.
            throw e
        }
    }

    /**
     * The timed part of [collectOne]: applies [timeoutMs], logs a failure and
     * records the collection's telemetry.
     */
    private suspend fun collectOneTracked(
        network: AdNetwork,
        provider: CloudXAdapterBidRequestExtrasProvider,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        timeoutMs: Long?,
        start: TimeSource.Monotonic.ValueTimeMark,
    ): CXResult<Bundle> {
        // A null timeoutMs is treated as unbounded. Its failure branch can only then run if the
        // block somehow returns null.
        val result = withTimeoutOrNull(timeoutMs ?: Long.MAX_VALUE) {
            // A network with no bidder init data gets an empty bundle rather than null.
            val serverExtras = bidderInitData[network] ?: Bundle.EMPTY
            awaitBidRequestExtras(provider, context, adUnitId, adFormat, serverExtras, network)
        } ?: toFailure(
            CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT,
            if (timeoutMs == null) {
                "Bid token collection timed out with no timeout set"
            } else {
                "Bid token collection timed out after ${timeoutMs}ms"
            },
        )

        val error = result.failureOrNull()
        // Timeouts and provider failures alike are logged here, and then every outcome is recorded
        // below.
        if (error != null) {
            logger.e("Failed to collect bid request extras for $network: ${error.formattedMessage}", error.cause)
        }
        trackBidRequestExtrasCollection(
            network = network,
            durationMs = start.elapsedNow().inWholeMilliseconds,
            error = error,
        )
        return result
    }

    /** Bridges [CloudXAdapterBidRequestExtrasProvider.provideExtras]' listener callbacks into a `CXResult`. */
    private suspend fun awaitBidRequestExtras(
        provider: CloudXAdapterBidRequestExtrasProvider,
        context: Context,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        serverExtras: Bundle,
        network: AdNetwork,
    ): CXResult<Bundle> {
        val collection: suspend () -> CXResult<Bundle> = {
            suspendCancellableCoroutine { continuation ->
                val params = AdapterParamsFactory.createBidExtrasParams(
                    context = context,
                    adUnitId = adUnitId,
                    adFormat = adFormat,
                    serverExtras = serverExtras,
                    listener = object : CloudXAdapterBidExtrasListener {
                        override fun onExtrasProvided(extras: Map<String, String>) {
                            // Each callback checks isActive, so a provider that reports twice, or
                            // after cancellation or timeout, resumes the continuation at most once
                            // instead of throwing.
                            if (continuation.isActive) continuation.resume(toSuccess(extras.toBundle()))
                        }

                        override fun onExtrasProvided(extras: Bundle) {
                            if (continuation.isActive) continuation.resume(toSuccess(extras))
                        }

                        override fun onExtrasProvisionFailed(error: CloudXError) {
                            if (continuation.isActive) continuation.resume(toFailure(error))
                        }
                    },
                    component = "${network}BidRequestExtrasProvider",
                )
                try {
                    provider.provideExtras(params)
                } catch (e: CancellationException) {
                    // Rethrown ahead of the generic Exception branch, which would otherwise turn
                    // cancellation into an ordinary failure result.
                    throw e // Ensure cancellation is propagated
                } catch (e: LinkageError) {
                    // A missing or mismatched network SDK surfaces as a LinkageError.
                    if (continuation.isActive) continuation.resume(toFailure(e.toCloudXError()))
                } catch (e: Exception) {
                    // A synchronous throw from provideExtras becomes a failure result, so one
                    // faulty adapter doesn't fail the whole batch.
                    if (continuation.isActive) continuation.resume(toFailure(e.toCloudXError()))
                }
            }
        }
        // Honor the adapter provider's declared dispatch requirement.
        return when (provider.extrasThreadRequirement) {
            CloudXAdapterThreadRequirement.MAIN -> withMainContext { collection() }
            CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { collection() }
            else -> collection()
        }
    }

    private fun trackBidRequestExtrasCollection(network: AdNetwork, durationMs: Long, error: CloudXError?) {
        val metadata = adapterMetadataResolver.metadataFor(network)
        metricsTelemetryTracker?.track(
            TelemetryMetric.BidTokenCollection(
                adNetwork = network.networkName,
                duration = durationMs,
                error = error?.toTelemetryError(),
                adapterVersion = metadata?.adapterVersion,
                networkSdkVersion = metadata?.networkSdkVersion,
                minimumSdkVersion = metadata?.minimumSdkVersion,
                adapterApiVersion = metadata?.adapterApiVersion,
            ),
        )
    }
}

/**
 * Copies string pairs into a new Bundle; an empty map yields an empty Bundle.
 */
internal fun Map<String, String>.toBundle() = Bundle().apply {
    // Blank keys are dropped, so a later duplicate key overwrites.
    forEach { (key, value) -> if (key.isNotBlank()) putString(key, value) }
}
