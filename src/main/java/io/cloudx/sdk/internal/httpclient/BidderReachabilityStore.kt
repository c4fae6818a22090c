/*
 * Keeps the most recently published reachability evidence together with the elapsed-realtime time
 * it was published, so readers get its age. clear also advances a generation counter. Both fields
 * are volatile, so readers see the latest reference without locking.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * Session-only reachability evidence with its publication timestamp.
 */
internal class BidderReachabilityStore(
  private val timeProvider: TimeProviderService = TimeProviderService(),
) {
  class Reading(
    val evidence: Map<AdNetwork, List<HostReachability>>,
    val ageMs: Long,
  )

  @Volatile
  private var snapshot: Snapshot? = null

  @Volatile
  private var nextGeneration: Int = 1

  /**
   * The age is clamped at zero. For example, publishing at 1000 and reading at 1500 gives 500.
   */
  fun read(): Reading? = snapshot?.let {
    Reading(
      evidence = it.evidence,
      ageMs = (timeProvider.elapsedRealtime() - it.publishedAtElapsedMs).coerceAtLeast(0L),
    )
  }

  fun evidence(): Map<AdNetwork, List<HostReachability>> =
    snapshot?.evidence ?: emptyMap()

  fun currentGeneration(): Int = nextGeneration

  fun publish(results: Map<AdNetwork, List<HostReachability>>) {
    // Each publish replaces the whole map and restarts the age.
    snapshot = Snapshot(results, timeProvider.elapsedRealtime())
  }

  fun clear() {
    // After clear, read returns null, and currentGeneration differs from its value before the
    // call.
    snapshot = null
    nextGeneration += 1
  }

  private class Snapshot(
    val evidence: Map<AdNetwork, List<HostReachability>>,
    val publishedAtElapsedMs: Long,
  )
}
