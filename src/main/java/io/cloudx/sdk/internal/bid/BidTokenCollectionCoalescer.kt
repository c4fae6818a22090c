package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Coalesces bid-token collections per key, so concurrent requests for the same network (and, where the
 * network scopes its tokens that way, the same format and ad unit) share one collection.
 *
 * [launchParallelism] bounds how many bounded collections run at once: they all acquire a permit of one
 * shared semaphore before calling [collectOne].
 */
internal class BidTokenCollectionCoalescer(
    /**
     * Collects one bid token for (network, format, adUnitId).
     *
     * Keys follow the network's bid-token scope, so coalescing never merges across placements or
     * formats that the network does not share.
     */
    private val collectOne: suspend (AdNetwork, CloudXAdFormat, String) -> CXResult<Bundle>,
    private val scope: CoroutineScope,
    /** Called with a non-empty token from an unclaimed background collection. */
    private val onCollected: (AdNetwork, String, CloudXAdFormat, Bundle) -> Unit = { _, _, _, _ -> },
    private val launchParallelism: Int = 4,
) {
    private val logger = CXLogger.forComponent("BidTokenCollectionCoalescer")

    /**
     * Background collections that are still in flight, by key.
     *
     * - A BACKGROUND request joins an in-flight collection with the same key, and otherwise starts its
     *   own and keeps the entry until it completes. Success is passed to [onCollected]; failure only
     *   reaches the callers that joined.
     * - An AUCTION claims the in-flight collection for its key ([claimLocked] removes the entry), and
     *   otherwise starts its own collection, which is not registered here.
     */
    private val inFlight = ConcurrentHashMap<Key, InFlight>()
    private val inFlightLock = Any()
    // The permits are shared by every bounded collection. With the default of 4, a fifth bounded
    // collectOne waits until one of the four finishes.
    private val launchPermits = Semaphore(launchParallelism)

    /**
     * Builds the coalescing key from the network's bid-token scope: the ad unit and the format only
     * take part when the network scopes its tokens by them.
     */
    private fun keyFor(network: AdNetwork, adFormat: CloudXAdFormat, adUnitId: String): Key {
        val tokenScope = network.bidTokenScope()
        // For a network scoped by placement but not by format, ad unit "u1" gives Key(network,
        // "u1", null). Banner and interstitial requests for "u1" then share one collection.
        return Key(
            network = network,
            adUnitId = adUnitId.takeIf { tokenScope.isPlacementScoped },
            adFormat = adFormat.name.takeIf { tokenScope.isFormatScoped },
        )
    }

    suspend fun collect(
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String,
        timeoutMs: Long
    ): CXResult<Bundle> {
        // Claiming and starting happen under one lock, so an auction cannot miss a background
        // entry that is being registered or unregistered at the same moment.
        val (flight, deferred) = synchronized(inFlightLock) {
            val flight = claimLocked(network, adFormat, adUnitId)
            // An auction's own collection is unbounded by the permits, not registered in inFlight,
            // and limited by timeoutMs both in the fetch and in the wait.
            flight to (flight?.deferred ?: startLocked(
                network = network,
                adFormat = adFormat,
                adUnitId = adUnitId,
                origin = Origin.AUCTION,
                bounded = false,
                fetchTimeoutMs = timeoutMs,
            ))
        }
        return awaitBounded(network, deferred, timeoutMs, flight)
    }

    /**
     * Takes the in-flight collection for the key, if any, removes it from [inFlight] and marks it
     * claimed, so its result is not also passed to [onCollected]. Never starts a collection.
     */
    private fun claimLocked(
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String
    ): InFlight? {
        val key = keyFor(network, adFormat, adUnitId)
        val entry = inFlight[key] ?: return null
        // The flag is set before removal, under inFlightLock, which the completion path also holds
        // when it reads the flag.
        entry.claimed = true
        // This two-argument remove only deletes the mapping if it still points at this entry, so a
        // newer entry for the same key is never dropped.
        inFlight.remove(key, entry)
        logger.i("Claiming in-flight bid token collection for $network/$adFormat/$adUnitId")
        return entry
    }

    private fun releaseClaim(entry: InFlight) {
        synchronized(inFlightLock) { entry.claimed = false }
    }

    /** Fire-and-forget background collection — the result only reaches [onCollected].
     *
     * A background request first joins an existing collection with the same key. After completion, an
     * unclaimed, non-empty successful result is passed to [onCollected] once; an error passes nothing.
     *
     * @param bounded gate the underlying collection on [launchPermits].
     */
    fun launch(
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String,
        origin: LaunchOrigin,
        bounded: Boolean = true,
    ) {
        // Background collections get no fetch timeout; they end only when collectOne returns,
        // throws, or the scope is cancelled.
        start(network, adFormat, adUnitId, Origin.BACKGROUND, bounded, fetchTimeoutMs = null)
    }

    /** Cancels the collector scope. Collections that have not completed then fail with an internal
     * error, and every [collect] wait stays bounded by its own timeout. */
    fun cancel() {
        scope.cancel()
    }

    /** Bounds a caller's WAIT for the collection — the underlying collection is not cancelled by this
     * wait. An owner that gave up releases its claim here, so the late result is handled as a normal
     * background result. */
    private suspend fun awaitBounded(
        network: AdNetwork,
        deferred: Deferred<CXResult<Bundle>>,
        timeoutMs: Long,
        claimed: InFlight? = null,
    ): CXResult<Bundle> {
        // A timeout here ends only this caller's wait; the deferred and its job keep running.
        val result = withTimeoutOrNull(timeoutMs) { deferred.await() }
        // Releasing the claim lets a late successful result reach onCollected. The entry is
        // already out of inFlight, so new requests start a fresh collection.
        if (result == null) claimed?.let { releaseClaim(it) }
        return result ?: CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure(
            "Bid token collection for $network exceeded ${timeoutMs}ms",
        )
    }

    private fun start(
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String,
        origin: Origin,
        bounded: Boolean,
        fetchTimeoutMs: Long?,
    ): Deferred<CXResult<Bundle>> = synchronized(inFlightLock) {
        startLocked(
            network = network,
            adFormat = adFormat,
            adUnitId = adUnitId,
            origin = origin,
            bounded = bounded,
            fetchTimeoutMs = fetchTimeoutMs,
        )
    }

    private fun startLocked(
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String,
        origin: Origin,
        bounded: Boolean,
        fetchTimeoutMs: Long?,
    ): Deferred<CXResult<Bundle>> {
        val key = keyFor(network, adFormat, adUnitId)
        val deferred = CompletableDeferred<CXResult<Bundle>>()
        val entry = InFlight(origin, deferred)
        val isBackground = origin == Origin.BACKGROUND
        if (isBackground) {
            // putIfAbsent makes the check and the registration a single step, so only one
            // background collection per key starts.
            val existing = inFlight.putIfAbsent(key, entry)
            if (existing != null) {
                logger.i("Joining in-flight bid token collection for $network/$adFormat/$adUnitId")
                return existing.deferred
            }
        }
        val job = scope.launch {
            val ask: suspend () -> CXResult<Bundle> = {
                if (bounded) launchPermits.withPermit { collectOne(network, adFormat, adUnitId) }
                else collectOne(network, adFormat, adUnitId)
            }
            var failure: Throwable? = null
            // A non-cancellation failure of the collection is captured here and rethrown below, so it
            // completes the deferred with an internal error instead of being taken for a timeout.
            val guarded: suspend () -> CXResult<Bundle>? = {
                try {
                    ask()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so withTimeoutOrNull and scope cancellation still
                    // work; only other failures are captured.
                    throw e
                } catch (t: Throwable) {
                    failure = t
                    null
                }
            }
            val result = try {
                // A null result can mean a timeout or a captured failure, which is why failure is
                // checked before null is treated as a timeout.
                val collected = if (fetchTimeoutMs != null) withTimeoutOrNull(fetchTimeoutMs) { guarded() } else guarded()
                // Rethrowing sends a collectOne failure to the catch below, which completes the
                // deferred with ADAPTER_INTERNAL_ERROR.
                failure?.let { throw it }
                collected ?: CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure(
                    "Bid token collection for $network did not answer within ${fetchTimeoutMs}ms",
                )
            } catch (e: Throwable) {
                logger.e("Bid token collection did not complete for $network", e)
                // Removing the entry before completing the deferred means no new request can join
                // a collection that has already failed.
                if (isBackground) inFlight.remove(key, entry)
                deferred.complete(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                        "Bid token collection did not complete for $network: ${e.message}",
                        e,
                    )
                )
                // The deferred is completed first, so waiting callers resolve even when the job is
                // being cancelled.
                if (e is CancellationException) throw e
                return@launch
            }
            // Unregister and read the claim under the same lock that claimLocked uses, so a claim
            // either happens before this point or not at all.
            var firstError: Throwable? = null
            // If claimLocked ran first, claimed is true and the token goes only to the auction. If
            // it did not, the entry is gone and no later claim can find it.
            val claimed = synchronized(inFlightLock) {
                if (isBackground) inFlight.remove(key, entry)
                entry.claimed
            }
            // Only a non-empty token from an unclaimed background collection goes to onCollected; a
            // claimed collection's result belongs to the auction that claimed it.
            result.successOrNull()?.takeIf { !it.isEmpty }
                ?.let { if (isBackground && !claimed) it else null }
                ?.let { token ->
                    try {
                        // adUnitId and adFormat are those of the request that started the
                        // collection, even when the key ignores them.
                        onCollected(network, adUnitId, adFormat, token)
                    } catch (error: Throwable) {
                        firstError = error
                        logger.e("Storing collected bid token failed for $network", error)
                    }
                }
            // The deferred is completed after onCollected returns, so a joined caller resumes only
            // after the token has been handed over.
            deferred.complete(result)
            // A failure in onCollected is only logged; a cancellation is still propagated.
            (firstError as? CancellationException)?.let { throw it }
        }
        // If the job ends without completing the deferred (for example, the scope was cancelled before
        // the body ran), fail it so every registered caller resolves promptly.
        job.invokeOnCompletion {
            // This covers a job cancelled before its body ran. Without it, callers would wait
            // until their own timeout, and a background caller would wait indefinitely.
            if (!deferred.isCompleted) {
                // Without this, a dead entry would stay in inFlight and later background requests
                // would join a collection that never runs.
                if (isBackground) inFlight.remove(key, entry)
                deferred.complete(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                        "Bid token collection scope inactive for $network",
                    )
                )
            }
        }
        return deferred
    }

    /** AUCTION = started by [collect]. BACKGROUND = started by [launch]. */
    private enum class Origin { BACKGROUND, AUCTION }

    private class InFlight(
        val origin: Origin,
        val deferred: CompletableDeferred<CXResult<Bundle>>,
    ) {
        /** True while an auction has claimed this entry; a claimed result is not passed to
         * [onCollected]. Read and written under [inFlightLock]. */
        var claimed = false
    }

    private data class Key(
        val network: AdNetwork,
        val adUnitId: String?,
        val adFormat: String?,
    )
}
