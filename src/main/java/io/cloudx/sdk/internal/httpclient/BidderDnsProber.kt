package io.cloudx.sdk.internal.httpclient

import android.os.Build
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import java.net.InetAddress
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Probes the DNS resolution of every bidder's hostnames - comparing the device's resolver
 * answer against the ground-truth answer from [upstreamResolver] - and publishes the verdicts
 * into [store].
 *
 * At most [maxConcurrentHosts] hosts are probed at once. Each host's lookups share a single
 * [perHostTimeoutMs] budget. A failing probe is logged and abandoned without publishing.
 */
internal class BidderDnsProber(
    /**
     * Device resolver whose answer is judged.
     */
    internal val systemResolver: HostResolver = CloudXResilientDns.systemResolver(),

    /**
     * Resolver whose answer is ground truth.
     */
    private val upstreamResolver: HostResolver? = defaultUpstreamResolver(),

    /** Time budget shared by a host's lookups. */
    private val perHostTimeoutMs: Long = PER_HOST_TIMEOUT_MS,
    maxConcurrentHosts: Int = MAX_CONCURRENT_HOSTS,
    private val store: BidderReachabilityStore,

    /** Probe lifetime. [SupervisorJob] so one throwing probe doesn't take siblings down. */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )
) {
    private val logger = CXLogger.forComponent("BidderDnsProber")
    private val hostPermits = Semaphore(maxConcurrentHosts)

    suspend fun probe(bidders: Map<AdNetwork, List<String>>) {
        // Cancellation propagates; any other failure abandons the probe without publishing.
        try {
            // Read the generation before probing so every verdict from this run carries it.
            val generation = store.currentGeneration()

            // Launch all per-host probes across all networks (bounded by hostPermits)
            val pending: List<Pair<AdNetwork, List<Deferred<HostReachability>>>> = bidders
                .filterValues { it.isNotEmpty() }
                .map { (network, hosts) ->
                    val probes = hosts.map { host ->
                        scope.async {
                            // A permit is held for the whole measurement, so at most
                            // maxConcurrentHosts hosts are in flight; with 4 permits and 10 hosts,
                            // six wait.
                            hostPermits.withPermit { measure(host, generation) }
                        }
                    }
                    network to probes
                }

            // Wait for all probes to complete and collect results
            val results: Map<AdNetwork, List<HostReachability>> = pending
                .associate { (network, probes) -> network to probes.awaitAll() }

            // Runs only after every probe finished; one failing probe makes awaitAll throw, so
            // nothing from the run is published.
            store.publish(results)
            logSummary(results)
        } catch (e: CancellationException) {
            // Rethrown so the caller's cancellation is not swallowed by the catch below.
            throw e
        } catch (e: Exception) {
            logger.d("Probe abandoned: $e")
        }
    }

    private suspend fun measure(host: String, generation: Int): HostReachability {
        // Capture the start now so each resolver's latency runs from the same instant,
        // whether it answers instantly or sits out its full timeout.
        val startTime = TimeSource.Monotonic.markNow()

        // Launch both DNS lookups concurrently. The upstream resolver is `null` when no
        // ground-truth resolver is available.
        val system = scope.async {
            // Resolver failures are kept as a failed Result and judged as a verdict instead of
            // aborting the whole probe.
            val res = runCatching { systemResolver.resolve(host) }
            res to startTime.elapsedNow()
        }
        val upstream = upstreamResolver?.let { resolver ->
            scope.async {
                val res = runCatching { resolver.resolve(host) }
                res to startTime.elapsedNow()
            }
        }

        // Single timeout shared by both lookups for a tight budget
        val timeout = scope.async {
            delay(perHostTimeoutMs)
        }

        return try {
            val systemResult = awaitWithin(system, timeout)

            // Upstream is awaited against the same budget job, so it gets only what is left after
            // the system lookup: if system took 1,500 ms of a 2,000 ms budget, upstream has about
            // 500 ms more.
            val upstreamResult = upstream?.let { awaitWithin(it, timeout) }

            // Latency used for a lookup that missed the budget, measured from the shared start, so
            // it is roughly the full budget rather than zero.
            val fallback = startTime.elapsedNow().inWholeMilliseconds
            BidderReachability.evaluate(
                host,
                systemResult?.first,
                upstreamResult?.first,
                fallback,
                systemResult?.second?.inWholeMilliseconds ?: fallback,
                upstreamResult?.second?.inWholeMilliseconds ?: fallback,
                upstreamResolver != null,
                generation
            )
        } finally {
            // Cancels the delay once both lookups settle so the budget job does not outlive this
            // host.
            timeout.cancel()
        }
    }

    private fun logSummary(results: Map<AdNetwork, List<HostReachability>>) {
        // Nothing is logged when no network had any hosts.
        if (results.isEmpty()) return
        val sinkholed = results
            .filterValues { v -> v.any { r -> r.sinkholed } }
            .keys
        logger.i(
            if (sinkholed.isEmpty()) {
                "Probed ${results.size} bidder(s); no sinkholed hosts"
            } else {
                "Probed ${results.size} bidder(s); sinkholed hosts for ${sinkholed.joinToString { it.networkName }}"
            }
        )
    }

    private suspend fun awaitWithin(
        answer: Deferred<Pair<Result<List<InetAddress>>, Duration>>,
        budget: Deferred<Unit>
    ): Pair<Result<List<InetAddress>>, Duration>? {
        // Race the answer against the budget; null means the budget ran out first
        val result = select {
            answer.onAwait { it }
            // The budget job finishes only when its delay ends, so joining it fires exactly when
            // the shared timeout expires; if it already expired, this clause is ready at once.
            budget.onJoin { null }
        }
        // When the budget wins, the lookup is cancelled so it stops holding a thread; a late
        // answer is never read.
        if (result == null) answer.cancel()
        return result
    }

    companion object {
        /** Default number of hosts probed at once. */
        private const val MAX_CONCURRENT_HOSTS = 4

        /** Default time budget per host. */
        private const val PER_HOST_TIMEOUT_MS = 2_000L

        /**
         * Cache-bypassing ground-truth resolver on API 29 and above, otherwise `null`.
         */
        fun defaultUpstreamResolver(): HostResolver? {
            // Below API 29 there is no ground-truth resolver, and verdicts are evaluated with only
            // the system answer.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                CacheBypassHostResolver(PER_HOST_TIMEOUT_MS)
            } else {
                null
            }
        }
    }
}
