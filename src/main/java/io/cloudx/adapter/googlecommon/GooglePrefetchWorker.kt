package io.cloudx.adapter.googlecommon

import android.os.SystemClock
import io.cloudx.sdk.CloudXLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Composition root for GAM-family prefetch. Owns one [PlacementController]
 * per ad unit and the single tick loop that drives refill/timeout/backoff
 * policy across the whole adapter.
 *
 * The worker only owns the controllers map, the loop job, and the
 * pause/resume/shutdown fan-out.
 */
public class GooglePrefetchWorker(
    placements: List<PlacementConfig>,
    private val logger: CloudXLogger,
    private val scope: CoroutineScope,
    adLoaderFactory: (PlacementConfig) -> WaterfallAdLoader<*>,
    // Elapsed-realtime by default.
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // Keyed by adUnitId, so a later placement with a duplicate id replaces the earlier one and
    // only one controller is built for it.
    private val controllers: Map<String, PlacementController<*>> =
        placements.associate { cfg ->
            cfg.adUnitId to newController(cfg, logger, scope, adLoaderFactory, clock)
        }

    // Set only by start and cleared by shutdown; a non-active job here means the loop may be
    // relaunched.
    private var loopJob: Job? = null

    /**
     * Kicks off the tick loop. Each tick pokes every controller according to
     * its state:
     * - `Backoff` past `nextAttemptAtMs` → start the next fill
     * - `Loading` past [LOAD_TIMEOUT_MS] → mark timed out
     * - `Idle` → start a fill
     * - `Cached` and expired → mark expired, start a fresh fill; otherwise
     *   maybe start a refresh
     *
     * Does nothing if the loop is already running.
     */
    public fun start() {
        // A cancelled or finished job counts as not running, so start after shutdown launches a
        // fresh loop over the same controllers.
        if (loopJob?.isActive == true) {
            logger.w("GooglePrefetchWorker.start() called while already running")
            return
        }
        loopJob = scope.launch {
            // Kick off the first fill for every placement.
            controllers.values.forEach { it.startLoad() }
            while (isActive) {
                // The loop waits before the first check, so a load is checked for timeout at least
                // one second after it starts.
                delay(1000)
                // Read the clock once per tick so every controller in this
                // iteration sees the same `now`.
                val now = clock()
                controllers.values.forEach { ctrl ->
                    when (val s = ctrl.state) {
                        is FillState.Backoff -> {
                            // Inclusive comparison: with nextAttemptAtMs of 5000, a tick at now
                            // 5000 already retries.
                            if (now >= s.nextAttemptAtMs) {
                                ctrl.markBackoffElapsed()
                                ctrl.startLoad()
                            }
                        }
                        is FillState.Loading -> {
                            // Strictly greater, so a load started at 0 times out on the first tick
                            // after 61000, not at it.
                            if (now - s.startedAtMs > LOAD_TIMEOUT_MS) {
                                ctrl.markLoadTimedOut()
                            }
                        }
                        is FillState.Idle -> ctrl.startLoad()
                        is FillState.Cached -> {
                            // An expired fill is replaced by a full load; a refresh is only
                            // considered while the fill is still valid.
                            if (ctrl.markFillExpired()) {
                                ctrl.startLoad()
                            } else {
                                ctrl.maybeStartRefresh()
                            }
                        }
                    }
                }
            }
        }
        logger.d("GooglePrefetchWorker started with ${controllers.size} placements")
    }

    /**
     * Returns one [FillEntry] per controller of [format] that currently
     * carries a fill.
     */
    public fun snapshotFills(format: PlacementFormat): List<FillEntry> {
        return controllers.values.filter { it.config.format == format }
            .mapNotNull { it.currentFillEntry() }
    }

    /**
     * Acquires the cached fill for [adUnitId] if it is of [type]; returns
     * `null` for an unknown ad unit or a miss.
     */
    public fun <T> acquireForLoad(adUnitId: String, type: Class<T>): T? {
        // An unknown ad unit gives null the same way as a miss, so callers cannot tell the two
        // apart here.
        return controllers[adUnitId]?.acquireIfType(type)?.let { type.cast(it) }
    }

    public fun hasAdUnit(adUnitId: String): Boolean = controllers.containsKey(adUnitId)

    /**
     * Pause every controller's slot AdView (no-op for non-AdView slot types).
     */
    public fun pauseAll() {
        controllers.values.forEach { it.pauseAdView() }
        logger.d("GooglePrefetchWorker pauseAll (${controllers.size})")
    }

    /**
     * Resume every controller's slot AdView (no-op for non-AdView slot types).
     */
    public fun resumeAll() {
        controllers.values.forEach { it.resumeAdView() }
        logger.d("GooglePrefetchWorker resumeAll (${controllers.size})")
    }

    /**
     * Stops the tick loop and shuts every controller down. A subsequent
     * [start] spins the loop back up without re-allocating controllers.
     */
    public fun shutdown() {
        // The loop is cancelled before controllers shut down, so no tick starts a load on a
        // controller already shut down.
        loopJob?.cancel()
        loopJob = null
        controllers.values.forEach { it.shutdown() }
        logger.d("GooglePrefetchWorker shutdown (${controllers.size} controllers)")
    }

    private companion object {
        /**
         * Just over a minute; it decides how long a Loading state may last before it is marked
         * timed out.
         */
        const val LOAD_TIMEOUT_MS = 61_000L
    }
}

/**
 * Builds the [PlacementController] for a single placement.
 */
private fun <T : Any> newController(
    cfg: PlacementConfig,
    logger: CloudXLogger,
    scope: CoroutineScope,
    adLoaderFactory: (PlacementConfig) -> WaterfallAdLoader<out T>,
    clock: () -> Long,
): PlacementController<T> = PlacementController(
    config = cfg,
    logger = logger,
    scope = scope,
    adLoaderFactory = adLoaderFactory,
    clock = clock,
)
