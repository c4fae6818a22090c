package io.cloudx.adapter.googlecommon

import kotlin.time.Duration

/**
 * State of one placement's prefetch slot, driven by [PlacementController] and read by the
 * [GooglePrefetchWorker] tick loop.
 */
abstract class FillState<out T> private constructor() {

    /** Nothing cached and no load running; the next tick starts a fill. */
    object Idle : FillState<Nothing>() {
        /**
         * Gives a readable state name in logs. The private constructor means only the nested
         * states can extend this class.
         */
        override fun toString(): String = "Idle"
    }

    /** A load is running since [startedAtMs] (controller clock). */
    data class Loading(val startedAtMs: Long) : FillState<Nothing>()

    /** A loaded ad, filled at [fillTsMs], with the response details of the winner. */
    data class Cached<out T>(
        val ad: T,
        val fillTsMs: Long,
        val extracted: LoadedAdResponse,
    ) : FillState<T>()

    /** Waiting after [retryCount] failures; the next fill may start at [nextAttemptAtMs]. */
    data class Backoff(
        val retryCount: Int,
        val nextAttemptAtMs: Long,
        val delay: Duration,
    ) : FillState<Nothing>()

    /** Terminal failure that no retry can fix (see [reason]). */
    data class PermanentFail(val reason: String) : FillState<Nothing>()
}
