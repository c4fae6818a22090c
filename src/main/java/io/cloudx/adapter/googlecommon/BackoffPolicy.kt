package io.cloudx.adapter.googlecommon

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Retry delays for failed prefetch loads.
 */
internal object BackoffPolicy {

    private val BASE_DELAY = 5.seconds
    private val MAX_DELAY = 300.seconds
    /** Fixed delay for invalid requests, which fail the same way when sent again at once. */
    private val THROTTLE_DELAY = 60.seconds

    /**
     * Exponential delay for the retry at [retryIndex] (0 for the first failure): 5 s, 10 s,
     * 20 s, ... capped at 5 minutes.
     */
    fun nextDelay(retryIndex: Int): Duration {
        // The shift is bounded so large retry counts cannot overflow.
        val factor = 1L shl retryIndex.coerceIn(0, 16)
        // For example, retryIndex 3 gives factor 8 and 40 s, and retryIndex 6 gives 320 s, which
        // is capped to 300 s.
        val delay = BASE_DELAY * factor.toDouble()
        return if (delay > MAX_DELAY) MAX_DELAY else delay
    }

    fun throttleDelay(): Duration = THROTTLE_DELAY
}
