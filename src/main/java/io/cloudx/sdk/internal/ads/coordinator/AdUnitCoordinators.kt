package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide registry that maps `adUnitId` to the [AdUnitCoordinator] for
 * that ad unit. Lookup uses `getOrPut` on the [ConcurrentHashMap], which falls
 * back to `putIfAbsent` so concurrent callers on the same ad unit end up with
 * the same coordinator.
 */
internal object AdUnitCoordinators {
    /**
     * Keyed by adUnitId; entries stay until clearAll, so each id keeps one coordinator for the
     * process lifetime.
     */
    private val coordinators = ConcurrentHashMap<String, AdUnitCoordinator>()

    fun forAdUnit(adUnitId: String): AdUnitCoordinator {
        if (adUnitId.isBlank()) {
            // Defensive: never key the map on an empty id.
            return blankIdCoordinator
        }
        // The factory may run twice under contention, but only one instance is stored and returned
        // to both callers.
        return coordinators.getOrPut(adUnitId) { AdUnitCoordinator(adUnitId) }
    }

    /**
     * Flushes every coordinator's uncommitted in-flight/parked wrappers.
     * Called from FillInventoryFlushHooks (memory pressure, IAB keys, manual privacy state).
     */
    fun flushAll(reason: String) {
        coordinators.values.forEach { it.flushUncommitted(reason) }
    }

    /**
     * Flushes uncommitted state only on coordinators whose parked entries were
     * fetched from [activity]. Called from FillInventoryFlushHooks when an activity is destroyed.
     */
    fun flushUncommittedForActivity(activity: Activity) {
        coordinators.values.forEach { it.flushUncommittedIfOriginatingActivity(activity) }
    }

    /**
     * Flushes every coordinator's uncommitted state with reason "deinitialize"
     * and then empties the registry.
     */
    fun clearAll() {
        // Flush before clearing so wrappers held by dropped coordinators are released rather than
        // orphaned.
        coordinators.values.forEach { it.flushUncommitted("deinitialize") }
        coordinators.clear()
    }

    /**
     * Shared by every blank id and never placed in the map, so flushAll and clearAll do not reach
     * it.
     */
    private val blankIdCoordinator = AdUnitCoordinator("")
}
