package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import kotlin.time.TimeSource

/**
 * Waits until a network's adapter init has concluded and reports how long that took and
 * whether the init failed.
 */
internal class AdapterInitWaiter(private val adapterReadiness: AdapterReadinessRegistry) {
    /**
     * The wait is timed with a monotonic clock, so wall-clock changes cannot skew it. The failure
     * flag is read only after init has concluded, so it reflects the final outcome.
     */
    suspend fun await(network: AdNetwork): io.cloudx.sdk.internal.ads.AdapterInitOutcome {
        val start = TimeSource.Monotonic.markNow()
        adapterReadiness.awaitInitConcluded(network)
        return io.cloudx.sdk.internal.ads.AdapterInitOutcome(
            waitedMs = start.elapsedNow().inWholeMilliseconds,
            failed = adapterReadiness.isFailed(network),
        )
    }
}
