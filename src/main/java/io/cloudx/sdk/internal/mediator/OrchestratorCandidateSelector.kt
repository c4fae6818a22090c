package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.highestPlaintextBid
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.AdWrapper

/**
 * Picks which single candidate survives the arbitration step.
 *
 *  - 0 or 1 candidate: return that candidate (or null) without calling
 *    the arbiter.
 *  - 2+ candidates: feeds each one as a [CloudXArbiterBid] (CloudX-sourced
 *    candidates are mapped via [CloudXArbiterBid.cloudX]; mediated
 *    candidates via [CloudXArbiterBid.custom]), runs the arbiter (by
 *    default [CloudX.arbiter]), and returns the candidate whose
 *    [CloudXArbiterBid.id] matches the result. Falls back to the highest
 *    plaintext bid if the result id is unmatched.
 */
internal class OrchestratorCandidateSelector<T : AdWrapper>(
    private val runArbiter: suspend (CloudXArbiterConfiguration) -> CloudXArbiterResult = { CloudX.arbiter(it) },
) {

    suspend fun select(
        candidates: List<OrchestratorAdCandidate<T>>,
    ): OrchestratorAdCandidate<T>? {
        // Zero candidates yield null and one yields itself, without running the arbiter.
        if (candidates.size <= 1) return candidates.firstOrNull()

        // Each bid stays paired with its candidate so the chosen bid can be traced back.
        val withBids = candidates.map { CandidateBid(it, toArbiterBid(it)) }
        val config = CloudXArbiterConfiguration.Builder(withBids.map { it.bid }).build()
        val result = runArbiter(config)

        // An unmatched result id falls back to the highest plaintext bid; with duplicate ids the
        // first candidate in list order wins.
        val winner = withBids.firstOrNull { it.bid.id == result.bidId }?.bid
            ?: withBids.map { it.bid }.highestPlaintextBid()
        // Identity comparison, not equality, so the winner maps back to exactly one candidate even
        // when two bids compare equal; returns null only if the fallback bid is null.
        return withBids.firstOrNull { it.bid === winner }?.candidate
    }

    private fun toArbiterBid(candidate: OrchestratorAdCandidate<T>): CloudXArbiterBid {
        val ad = candidate.loadedAd.ad
        // Only ads from the CloudX auction use the built-in bid form; every other origin is
        // described by mediator, network, revenue and precision.
        return if (candidate.loadedAd.origin == AdOrigin.CLOUDX_AUCTION) {
            CloudXArbiterBid.cloudX(ad)
        } else {
            CloudXArbiterBid.custom(
                platformName = candidate.attempt.mediatorName,
                networkName = ad.networkName,
                revenuePerImpressionUSD = ad.revenue,
                precision = CloudXArbiterPrecision.of(ad.revenuePrecision),
            )
        }
    }

    private data class CandidateBid<T : AdWrapper>(
        val candidate: OrchestratorAdCandidate<T>,
        val bid: CloudXArbiterBid,
    )
}
