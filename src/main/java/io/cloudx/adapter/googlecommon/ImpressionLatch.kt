package io.cloudx.adapter.googlecommon

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Default grace period before the fallback impression path fires. */
const val ILRD_FALLBACK_GRACE_MS: Long = 250L

/**
 * Single-shot impression gate. The ILRD listener calls [win] first; if it
 * doesn't fire within [graceMs], [scheduleFallback]'s timer also calls [win]
 * and emits. The atomic CAS ensures only one path wins.
 */
public class ImpressionLatch(
    private val scope: CoroutineScope,
    private val graceMs: Long = ILRD_FALLBACK_GRACE_MS,
) {
    /**
     * Shared by the listener path and the fallback timer, which may run on different threads, so
     * the check-and-set must be atomic.
     */
    private val fired = AtomicBoolean(false)
    private var fallbackJob: Job? = null

    /** Single-shot. Returns true the first time, false after. */
    public fun win(): Boolean = fired.compareAndSet(false, true)

    /**
     * Arm the fallback. Cancels any prior timer.
     */
    public fun scheduleFallback(emit: () -> Unit) {
        // Only the newest timer is kept; a fallback armed earlier can no longer emit.
        fallbackJob?.cancel()
        fallbackJob = scope.launch {
            delay(graceMs)
            // If the listener already won, the timer ends without emitting.
            if (win()) emit()
        }
    }

    /**
     * Cancelling the timer leaves the latch as it is: a win already taken stays taken.
     */
    public fun cancel() {
        fallbackJob?.cancel()
        fallbackJob = null
    }
}
