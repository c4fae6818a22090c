package io.cloudx.sdk.internal.time

import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * A "trusted" clock that is resilient to manual changes of the system time.
 *
 * This object provides access to a current timestamp derived from a server-synced value
 * and the monotonic system uptime. It ensures that as long as the app is running, the
 * provided time can only move forward in a controlled manner.
 *
 * - **Server Synced:** The clock is initialized with a timestamp from a trusted server.
 * - **Monotonic:** It uses `elapsedRealtime()` as a base and only adds the
 * delta since the last sync, preventing it from being affected by subsequent
 * manual changes to the device's wall-clock time.
 */
internal class TrustedClock(
    private val timeProvider: TimeProviderService = TimeProviderService()
) {

    /**
     * Holds the latest time synchronization data retrieved from the server.
     *
     * This property is marked as `@Volatile` to ensure that writes to it are visible
     * to all reads immediately. This is crucial for thread safety, as different
     * threads might update this value and threads should always see the most
     * up-to-date state.
     *
     * It is null until the first successful time sync occurs with [TrustedClock.sync] .
     */
    @Volatile
    private var syncData: TimeSyncData? = null

    /**
     * Returns the current trusted time in milliseconds.
     *
     * This value is calculated by taking the base server timestamp and adding the
     * elapsed system uptime since the last sync. This ensures that the time
     * moves forward monotonically and is not affected by manual system time
     * changes.
     *
     * @return The current trusted timestamp in milliseconds, or `null` if the
     * time has not yet been synced.
     */
    fun now(): Long? {
        // Reads the volatile field once so the base timestamp and baseline below come from the
        // same snapshot, even if sync runs concurrently.
        val currentSyncData = syncData ?: return null
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
        // delta stays valid across device sleep and manual time edits.
        val currentBootTime = timeProvider.elapsedRealtime()
        val elapsedSinceSync = currentBootTime - currentSyncData.elapsedRealtimeAtSyncMillis
        // Example: server time 1_000_000 paired with uptime 5_000, now uptime 8_000, gives
        // 1_000_000 + 3_000 = 1_003_000.
        return currentSyncData.serverTimestampMillis + elapsedSinceSync
    }

    /**
     * Synchronizes the clock with a new server timestamp.
     *
     * This method should be called whenever a new server timestamp is received. It
     * establishes a new baseline by pairing the provided server time with the current
     * system uptime.
     *
     * @param serverTimestampMillis The new timestamp in milliseconds from the server.
     */
    fun sync(serverTimestampMillis: Long) {
        // Replaces the whole pair in one write, so readers never see a new timestamp with an old
        // baseline. A later sync with an earlier server time moves now() backwards.
        syncData = TimeSyncData(
            serverTimestampMillis = serverTimestampMillis,
            elapsedRealtimeAtSyncMillis = timeProvider.elapsedRealtime()
        )
    }
}
