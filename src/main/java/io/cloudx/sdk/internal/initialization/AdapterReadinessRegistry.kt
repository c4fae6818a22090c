package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import kotlinx.coroutines.CompletableDeferred
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Shared readiness state for network adapters.
 *
 * An adapter is "started" once marked so, and "ready" or "failed" only after
 * its first concluding outcome is published.
 */
internal class AdapterReadinessRegistry {
    
    private val logger = CXLogger.forComponent("AdapterReadinessRegistry")
    
    private val states = ConcurrentHashMap<AdNetwork, Readiness>()
    private val started = Collections.newSetFromMap(ConcurrentHashMap<AdNetwork, Boolean>())
    private val latches = ConcurrentHashMap<AdNetwork, CompletableDeferred<Unit>>()
    @Volatile private var onReady: ((AdNetwork) -> Unit)? = null
    
    /**
     * Register a listener fired once per network on its *first*
     * concluding outcome, and only when that outcome is `Ready` (a `Failed`
     * outcome never fires it). Later outcomes for the same network are
     * ignored and never re-fire it. Failures are logged and swallowed so
     * the registry's concluded-state stays intact.
     */
    fun setOnReadyListener(listener: (AdNetwork) -> Unit) {
        onReady = listener
    }
    
    /** Mark that [network] has started initializing. */
    fun markStarted(network: AdNetwork) {
        started.add(network)
    }
    
    /**
     * Publish a successful init. Second and later outcomes are ignored and
     * do not change observable readiness.
     */
    fun markReady(network: AdNetwork) = conclude(network, Readiness.Ready)
    
    /**
     * Publish a failed init. A later duplicate outcome is ignored for the same
     * reason as [markReady].
     */
    fun markFailed(network: AdNetwork) = conclude(network, Readiness.Failed)
    
    /**
     * First-write-wins transition. The write is decided by atomic
     * [putIfAbsent] — exactly one caller observes its state as absent and writes,
     * so under concurrency only that first writer completes the latch and
     * notifies the listener; every duplicate returns here without doing so.
     */
    private fun conclude(network: AdNetwork, outcome: Readiness) {
        // putIfAbsent decides the winner atomically, so a Failed outcome arriving after Ready, or
        // the reverse, never overwrites the state or fires the listener again.
        if (states.putIfAbsent(network, outcome) != null) return
        
        // The latch is completed after the state is written, so a waiter that wakes always sees
        // isReady or isFailed reflect the outcome.
        latchFor(network).complete(Unit)
        if (outcome == Readiness.Ready) {
            notifyReady(network)
        }
    }
    
    private fun notifyReady(network: AdNetwork) {
        try {
            // The listener is read once from the volatile field, so one set before conclude runs
            // is seen, and one set later misses outcomes already published.
            onReady?.invoke(network)
        } catch (t: Throwable) {
            logger.e("Ready listener failed for $network", t)
        }
    }
    
    /** Whether [network] has been marked as started. */
    fun isStarted(network: AdNetwork): Boolean = network in started
    
    /**
     * Suspend until [network]'s init concludes.
     *
     * Already concluded and not-started adapters return immediately, so
     * callers never wait for an adapter that was never initialized.
     */
    suspend fun awaitInitConcluded(network: AdNetwork) {
        // The state is checked before the started flag, so a network that concluded without
        // markStarted still returns at once instead of waiting on a latch nobody completes.
        if (states.containsKey(network)) return
        if (!isStarted(network)) return
        // The latch may be created here or in conclude; getOrPut on the concurrent map lets both
        // sides share one deferred.
        latchFor(network).await()
    }
    
    private fun latchFor(network: AdNetwork): CompletableDeferred<Unit> =
        latches.getOrPut(network) { CompletableDeferred() }
    
    fun isReady(network: AdNetwork): Boolean =
        states[network] == Readiness.Ready
    
    fun isFailed(network: AdNetwork): Boolean =
        states[network] == Readiness.Failed
    
    /** Networks that have started but not yet concluded. */
    fun inProgress(): Set<AdNetwork> = started.filter { !states.containsKey(it) }.toSet()
    
    private enum class Readiness {
        Ready,
        Failed,
    }
}
