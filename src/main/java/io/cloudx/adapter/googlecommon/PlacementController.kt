/*
 * Tracks one placement's ad fill through the Idle, Loading, Cached, Backoff and PermanentFail
 * states. Loader callbacks and an outside caller move it along; the caller polls timeouts,
 * backoff, refresh and expiry. startLoad builds a loader from the factory, and the shared
 * callbacks route each result by loader identity, so results from replaced or destroyed loaders
 * are ignored. Failures enter Backoff, and the caller must call markBackoffElapsed before
 * startLoad, which requires Idle. Near expiry a second refresh loader runs beside the cached fill,
 * and acquire either promotes it to Loading or returns to Idle.
 */
package io.cloudx.adapter.googlecommon

import android.os.SystemClock
import io.cloudx.sdk.CloudXLogger
import kotlinx.coroutines.CoroutineScope

/** Per-placement loader state machine. */
internal class PlacementController<T : Any>(
    val config: PlacementConfig,
    private val logger: CloudXLogger,
    private val scope: CoroutineScope,
    private val adLoaderFactory: (PlacementConfig) -> WaterfallAdLoader<out T>,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // Volatile, so the unsynchronized readers (state, markBackoffElapsed, currentFillEntry) see
    // the latest write without taking the lock.
    @Volatile private var _state: FillState<out T> = FillState.Idle

    val state: FillState<out T> get() = _state

    // The loader whose result is awaited or currently cached; callbacks from any other loader fail
    // the identity checks below.
    private var activeLoader: WaterfallAdLoader<out T>? = null
    // Counts consecutive failures and timeouts to index the backoff delay; only a successful
    // primary load resets it, not a refresh, acquire or shutdown.
    private var persistentRetryCount: Int = 0

    // Background refresh loader, started while the cached fill nears expiry.
    private var refreshLoader: WaterfallAdLoader<out T>? = null
    // Zero when no refresh is running; otherwise used for stuck detection and as the Loading start
    // time if the refresh is promoted.
    private var refreshStartedAtMs: Long = 0L

    // One callback object serves every loader, so the loader argument is the only way to tell
    // primary, refresh and stale results apart.
    private val loadCallbacks = object : AdLoadCallbacks<T> {
        override fun onLoaded(
            loader: WaterfallAdLoader<*>,
            ad: T,
            response: LoadedAdResponse?,
        ) {
            onAdLoaded(loader, ad, response)
        }

        override fun onFailed(
            loader: WaterfallAdLoader<*>,
            error: LoadErrorKind,
            response: LoadedAdResponse?,
        ) {
            onAdFailedToLoad(loader, error, response)
        }
    }

    @Synchronized
    fun startLoad() {
        require(_state is FillState.Idle) {
            "[${config.adUnitId}] startLoad called in state=$_state, expected Idle"
        }
        val loader = adLoaderFactory(config)
        activeLoader = loader
        // State and activeLoader are set before load, so a callback delivered synchronously on
        // this thread (the monitor is reentrant) already matches.
        _state = FillState.Loading(clock())
        loader.load(loadCallbacks)
        logger.d("[${config.adUnitId}] Loading started")
    }

    @Synchronized
    fun onAdLoaded(
        loader: WaterfallAdLoader<*>,
        ad: T,
        response: LoadedAdResponse?,
    ) {
        // Checked first because the state is Cached while a refresh runs, which would fail the
        // Loading check below.
        if (loader === refreshLoader) {
            onRefreshLoaded(ad, response)
            return
        }
        if (_state !is FillState.Loading || loader !== activeLoader) {
            val reason = if (_state is FillState.Loading) "stale loader" else "state=$_state"
            logger.w("[${config.adUnitId}] onAdLoaded ignored ($reason)")
            return
        }
        // A missing response becomes EMPTY, so Cached always carries a non-null extracted value.
        val resolved = response ?: LoadedAdResponse.EMPTY
        _state = FillState.Cached(ad = ad, fillTsMs = clock(), extracted = resolved)
        persistentRetryCount = 0
        logger.d(
            "[${config.adUnitId}] Cached " +
                "winner=${resolved.winnerSourceName}/${resolved.winnerInstanceName}",
        )
    }

    // Refresh success replaces the serving loader and re-caches the fill with the new ad.
    private fun onRefreshLoaded(ad: T, response: LoadedAdResponse?) {
        val refresh = refreshLoader ?: return
        refreshLoader = null
        refreshStartedAtMs = 0L

        // State moved off Cached mid-fetch? Discard the orphaned refresh.
        if (_state !is FillState.Cached) {
            refresh.destroy()
            logger.w("[${config.adUnitId}] Refresh completed in state=$_state; discarded")
            return
        }

        // The old serving loader is destroyed and the refresh loader now backs the cached ad; the
        // retry count is left as it is.
        activeLoader?.destroy()
        activeLoader = refresh

        val resolved = response ?: LoadedAdResponse.EMPTY
        // A fresh fillTsMs restarts the TTL from now.
        _state = FillState.Cached(ad = ad, fillTsMs = clock(), extracted = resolved)
        logger.d("[${config.adUnitId}] Refreshed winner=${resolved.winnerSourceName}/${resolved.winnerInstanceName}")
    }

    @Synchronized
    fun onAdFailedToLoad(
        loader: WaterfallAdLoader<*>,
        error: LoadErrorKind,
        response: LoadedAdResponse? = null,
    ) {
        // Failure drops the background load only; fill untouched.
        if (loader === refreshLoader) {
            refreshLoader?.destroy()
            refreshLoader = null
            refreshStartedAtMs = 0L
            logger.d("[${config.adUnitId}] Refresh load failed error=$error (fill kept)")
            return
        }

        if (_state !is FillState.Loading || loader !== activeLoader) {
            val reason = if (_state is FillState.Loading) "stale loader" else "state=$_state"
            logger.w("[${config.adUnitId}] onAdFailedToLoad ignored ($reason)")
            return
        }

        if (response != null) {
            logger.d(
                "[${config.adUnitId}] onAdFailedToLoad winner=${response.winnerSourceName}/${response.winnerInstanceName} mg=${response.mediationGroupName}",
            )
        }

        activeLoader?.destroy()
        activeLoader = null

        // PermanentFail is terminal here: startLoad requires Idle, and only shutdown moves out of
        // this state.
        if (error == LoadErrorKind.APP_ID_MISSING) {
            _state = FillState.PermanentFail("APP_ID_MISSING (publisher manifest issue)")
            logger.e(
                "[${config.adUnitId}] PermanentFail: APPLICATION_ID missing from manifest. " +
                    "SDK restart required after manifest fix.",
            )
            return
        }

        // INVALID_REQUEST still bumps the count but uses a fixed throttle delay; other errors pass
        // a zero-based index, so the third consecutive failure calls nextDelay(2).
        persistentRetryCount += 1
        val delay = if (error == LoadErrorKind.INVALID_REQUEST) {
            BackoffPolicy.throttleDelay()
        } else {
            BackoffPolicy.nextDelay(persistentRetryCount - 1)
        }
        // An absolute deadline on the same clock; a clock of 1,000 and a 30 s delay give 31,000.
        val nextRetryAtMs = clock() + delay.inWholeMilliseconds
        _state = FillState.Backoff(persistentRetryCount, nextRetryAtMs, delay)
        logger.d(
            "[${config.adUnitId}] Backoff retry=${persistentRetryCount} " +
                "delay=${delay} error=$error",
        )
    }

    @Synchronized
    fun markLoadTimedOut() {
        // Outside Loading this does nothing; a late callback from the destroyed loader then sees
        // Backoff and is ignored.
        if (_state !is FillState.Loading) return
        activeLoader?.destroy()
        activeLoader = null
        persistentRetryCount += 1
        val delay = BackoffPolicy.nextDelay(persistentRetryCount - 1)
        val nextRetryAtMs = clock() + delay.inWholeMilliseconds
        _state = FillState.Backoff(persistentRetryCount, nextRetryAtMs, delay)
        logger.w("[${config.adUnitId}] Load timed out; Backoff retry=$persistentRetryCount delay=$delay")
    }

    // Not synchronized and it does not compare the clock with nextRetryAtMs; the caller decides
    // that the backoff is over.
    fun markBackoffElapsed() {
        val b = _state as? FillState.Backoff ?: return
        _state = FillState.Idle
        logger.d("[${config.adUnitId}] Backoff elapsed (retry=${b.retryCount})")
    }

    private fun isExpired(cached: FillState.Cached<out T>): Boolean {
        val age = clock() - cached.fillTsMs
        // A negative age, from a clock earlier than the fill time, counts as expired; with a
        // 60-minute TTL, an age of exactly 60 minutes is already expired.
        return age < 0L || age >= fillTtlMs(config.format)
    }

    @Synchronized
    fun markFillExpired(): Boolean {
        // Returns true only when an expired Cached fill was actually cleared.
        val cached = _state as? FillState.Cached<out T> ?: return false
        if (!isExpired(cached)) return false
        activeLoader?.destroy()
        activeLoader = null
        refreshLoader?.destroy()
        refreshLoader = null
        refreshStartedAtMs = 0L
        _state = FillState.Idle
        logger.d("[${config.adUnitId}] Fill expired, state=Idle (refill due)")
        return true
    }

    @Synchronized
    fun maybeStartRefresh() {
        val cached = _state as? FillState.Cached<out T> ?: return
        if (isExpired(cached)) return
        // ttl minus elapsed is the fill's remaining life, compared with the refresh window below.
        val ttl = fillTtlMs(config.format)
        val elapsed = clock() - cached.fillTsMs
        // Refresh only within the last ten minutes of the fill's lifetime.
        if (ttl - elapsed > REFRESH_WINDOW_MS) return
        val existing = refreshLoader
        if (existing != null) {
            // A refresh younger than REFRESH_TIMEOUT_MS is left alone; one started at 100,000 is
            // kept at 161,000 and replaced at 161,001.
            if (clock() - refreshStartedAtMs <= REFRESH_TIMEOUT_MS) return
            existing.destroy()
            refreshLoader = null
            logger.w("[${config.adUnitId}] Refresh load stuck; retiring it for retry")
        }
        val loader = adLoaderFactory(config)
        refreshLoader = loader
        refreshStartedAtMs = clock()
        loader.load(loadCallbacks)
        logger.d("[${config.adUnitId}] Refresh load started (fill nearing expiry)")
    }

    @Synchronized
    fun acquire(): T? {
        val cached = _state as? FillState.Cached<out T> ?: return null
        if (isExpired(cached)) {
            // This clears both loaders and returns to Idle under the same reentrant lock.
            markFillExpired()
            return null
        }
        // The serving loader is detached rather than destroyed because its ad is being handed to
        // the caller.
        activeLoader?.detachForServe()
        // Promote in-flight refresh to active (fill continuity); else idle for refill.
        val pending = refreshLoader
        if (pending != null) {
            activeLoader = pending
            refreshLoader = null
            // Keeps the refresh's start time as the load start, and a later success now takes the
            // normal onAdLoaded path into Cached.
            _state = FillState.Loading(refreshStartedAtMs)
            refreshStartedAtMs = 0L
            logger.d("[${config.adUnitId}] Acquired, refresh promoted to Loading")
        } else {
            activeLoader = null
            _state = FillState.Idle
            logger.d("[${config.adUnitId}] Acquired, state=Idle (refill due)")
        }
        return cached.ad
    }

    @Synchronized
    fun acquireIfType(expected: Class<*>): T? {
        val cached = _state as? FillState.Cached<out T> ?: return null
        if (isExpired(cached)) {
            markFillExpired()
            return null
        }
        if (!expected.isInstance(cached.ad)) {
            logger.e(
                "[${config.adUnitId}] cached ${(cached.ad as Any?)?.javaClass?.simpleName} " +
                    "does not match served format's expected ${expected.simpleName}; destroying the " +
                    "orphaned ad (check the placement → network format mapping). Treating as no-fill.",
            )
            activeLoader?.destroy()
            activeLoader = null
            refreshLoader?.destroy()
            refreshLoader = null
            refreshStartedAtMs = 0L
            _state = FillState.Idle
            return null
        }
        return acquire()
    }

    // Not synchronized and it changes nothing: an expired fill simply yields null until
    // markFillExpired or acquire clears it.
    fun currentFillEntry(): FillEntry? {
        val cached = _state as? FillState.Cached<out T> ?: return null
        if (isExpired(cached)) return null
        return FillEntry(
            adUnitId = config.adUnitId,
            format = config.format,
            type = config.type,
            winnerSource = cached.extracted.winnerSourceName,
            winnerInstance = cached.extracted.winnerInstanceName,
            mediationGroup = cached.extracted.mediationGroupName,
            creativeId = cached.extracted.creativeId,
            responseId = cached.extracted.responseId,
        )
    }

    // Only the active loader is paused or resumed, never a refresh loader, and without the lock.
    fun pauseAdView() { activeLoader?.pause() }

    fun resumeAdView() { activeLoader?.resume() }

    @Synchronized
    fun shutdown() {
        activeLoader?.destroy()
        activeLoader = null
        refreshLoader?.destroy()
        refreshLoader = null
        refreshStartedAtMs = 0L
        _state = FillState.Idle
        logger.d("[${config.adUnitId}] shutdown")
    }

    private companion object {
        /**
         * Refreshes running longer than this many milliseconds count as stuck in
         * maybeStartRefresh.
         */
        const val REFRESH_TIMEOUT_MS = 61_000L
    }
}
