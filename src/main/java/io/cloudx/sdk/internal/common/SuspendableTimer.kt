package io.cloudx.sdk.internal.common

import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A countdown that can be paused and resumed; [awaitTimeout] returns once the full time has run
 * while the timer was resumed. After [reset] the timer is paused with the new time, unless
 * bypassVisibilityCheck is set: then it runs right away and [pause] is ignored until the next
 * reset.
 */
internal class SuspendableTimer(
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val scope: CoroutineScope = ThreadUtils.createMainScope("SuspendableTimer"),
) : CloudXDestroyable {

    private var remainingMs = 0L
    private var resumedAtMs = 0L
    private var bypassPause = false
    private var countdownJob: Job? = null
    private var timeout = CompletableDeferred<Unit>()
    private var isDestroyed = false

    /**
     * Restarts the countdown from [timeoutMs]; a caller already waiting in [awaitTimeout] keeps
     * waiting, now for the new countdown.
     */
    @Synchronized
    fun reset(timeoutMs: Long, bypassVisibilityCheck: Boolean) {
        if (isDestroyed) return
        countdownJob?.cancel()
        countdownJob = null
        // A negative timeout is clamped to zero, so the next resume completes right after
        // delay(0).
        remainingMs = timeoutMs.coerceAtLeast(0L)
        bypassPause = bypassVisibilityCheck
        // Only a completed deferred is replaced. A pending one is kept, so callers already
        // awaiting now wait for the new countdown.
        if (timeout.isCompleted) timeout = CompletableDeferred()
        if (bypassPause) resume()
    }

    /**
     * Continues the countdown; does nothing while it is already running or has finished.
     */
    @Synchronized
    fun resume() {
        if (isDestroyed || countdownJob != null || timeout.isCompleted) return
        resumedAtMs = timeProvider.uptimeMillis()
        // Captured so that onElapsed can tell whether a reset replaced the deferred meanwhile.
        val deferred = timeout
        countdownJob = scope.launch {
            delay(remainingMs)
            onElapsed(deferred)
        }
    }

    /**
     * Stops the countdown, keeping the time left for the next [resume].
     */
    @Synchronized
    fun pause() {
        if (bypassPause) return
        val job = countdownJob ?: return
        job.cancel()
        countdownJob = null
        // Example: 5000 ms left, resumed at uptime 1000 and paused at 3000, leaves 3000 ms.
        val ranMs = timeProvider.uptimeMillis() - resumedAtMs
        remainingMs = (remainingMs - ranMs).coerceAtLeast(0L)
    }

    /**
     * Suspends until the countdown has elapsed.
     */
    suspend fun awaitTimeout() {
        // Read under the lock to pair with reset's replacement. The await happens outside the
        // lock, so reset and resume are not blocked while a caller waits.
        val deferred = synchronized(this) { timeout }
        deferred.await()
    }

    @Synchronized
    private fun onElapsed(deferred: CompletableDeferred<Unit>) {
        // A reset between the delay ending and this call already replaced the countdown.
        if (deferred !== timeout || countdownJob == null) return
        countdownJob = null
        remainingMs = 0L
        deferred.complete(Unit)
    }

    /**
     * Stops the countdown for good; a caller waiting in [awaitTimeout] is cancelled.
     */
    @Synchronized
    override fun destroy() {
        isDestroyed = true
        countdownJob = null
        scope.cancel()
        // Cancelling the deferred makes a pending awaitTimeout throw CancellationException instead
        // of hanging.
        timeout.cancel()
    }
}
