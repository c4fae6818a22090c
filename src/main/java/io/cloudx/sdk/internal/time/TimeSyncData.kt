package io.cloudx.sdk.internal.time

/**
 * Represents a time synchronization snapshot, combining a trusted server timestamp
 * with the `elapsedRealtime()` value at the moment the sync was performed.
 *
 * This pairing allows calculating the current "trusted" time as an offset from
 * system uptime, protecting against system time manipulation.
 *
 * ## Calculation Logic
 *
 * Current trusted time = serverTimestampMillis + (currentElapsedRealtime - elapsedRealtimeAtSyncMillis)
 *
 * @property serverTimestampMillis The trusted server timestamp in milliseconds.
 * @property elapsedRealtimeAtSyncMillis The `elapsedRealtime()` value at the moment
 * this sync was performed. This is the baseline for delta calculations.
 */
internal data class TimeSyncData(
    val serverTimestampMillis: Long,
    val elapsedRealtimeAtSyncMillis: Long
)
