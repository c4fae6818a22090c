package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Per-[adUnitId] runtime that owns load-cap accounting and the single
 * uncommitted-fill slot.
 *
 * Keeps a concurrent set of live [LoadToken]s for cap accounting, one
 * nullable [AtomicReference] of [FillEntry] holding the (at most one)
 * uncommitted fill, and preload state: the single in-flight preload, its
 * bounded exponential backoff, the preloadsCreated / preloadsCommitted /
 * preloadsExpiredUnused counters, and the commit-rate-guardrail
 * auto-disable latch.
 *
 * Preloads are dispatched through the shared [PreloadLoader]; a resolved
 * preload that cannot be deposited has its wrapper destroyed.
 */
internal class AdUnitCoordinator(
    val adUnitId: String,
    private val metricsTelemetryTracker: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val scope: CoroutineScope = ThreadUtils.createMainScope("AdUnitCoordinator"),
    cacheEnabledProvider: () -> Boolean = { false },
) {
    /** Number of publisher loads currently holding a [LoadToken]. */
    val activeLoadCount: Int get() = activeTokens.size

    /**
     * Backing-window accessor for [LoadToken.finish]: removes [token] from
     * the live set (a no-op for absent tokens).
     */
    internal fun remove(token: LoadToken) {
        synchronized(capLock) {
            activeTokens.remove(token)
        }
    }

    /** Loader used to dispatch preloads; null until installed. */
    @Volatile
    private var preloadLoader: PreloadLoader? = null

    /** Sets the shared preload loader. */
    fun setPreloadLoader(loader: PreloadLoader) {
        preloadLoader = loader
    }

    /**
     * cacheEnabled probe, read on every deposit so that a replaced provider
     * takes effect without rebuilding the coordinator.
     */
    private val cacheEnabledProviderHolder = AtomicReference(cacheEnabledProvider)

    fun setCacheEnabledProvider(provider: () -> Boolean) {
        cacheEnabledProviderHolder.set(provider)
    }

    /** Per-ad-unit structured logger tagged `adUnitId`. */
    internal val logger: CloudXLogger = CXLogger.forAdUnit(
        "AdUnitCoordinator",
        adUnitId,
    )

    // ---- load accounting ----------------------------------------------------

    /**
     * Reserves a publisher-API load slot and returns its finish-once handle,
     * or `null` when [maxConcurrentLoads] slots are already taken. A blank
     * ad unit id or a non-positive cap registers the load without a cap.
     */
    fun tryBeginPublisherLoad(maxConcurrentLoads: Int): LoadToken? {
        // A blank id or a non-positive cap bypasses capLock and the cap check entirely.
        if (adUnitId.isBlank() || maxConcurrentLoads <= 0) return beginPublisherLoad()
        synchronized(capLock) {
            // The size check and the add happen under one lock, so two callers at cap-1 cannot
            // both get a slot.
            if (activeTokens.size >= maxConcurrentLoads) return null
            val token = LoadToken(this)
            activeTokens.add(token)
            return token
        }
    }

    /** Unconditional registration of a publisher load. */
    fun beginPublisherLoad(): LoadToken = LoadToken(this).also { activeTokens.add(it) }

    /**
     * Handle for a single publisher-facing load attempt. [finish] releases
     * the slot at most once.
     */
    class LoadToken internal constructor(private val owner: AdUnitCoordinator) {
        private val finished = AtomicBoolean(false)
        fun finish() {
            // The CAS makes repeated finish() calls harmless. Only the first call removes the
            // token.
            if (finished.compareAndSet(false, true)) owner.remove(this)
        }
    }

    private val capLock = Any()
    // A concurrent set, so activeLoadCount can read its size without capLock.
    private val activeTokens: MutableSet<LoadToken> = ConcurrentHashMap.newKeySet()

    // ---- uncommitted-fill deposit/adopt/destroy ----------------------------

    /** 1-slot uncommitted surface. */
    private val fillEntry = AtomicReference<FillEntry?>(null)

    /** One TTL-expiry job for [fillEntry], cancelled on adopt/flush/displace. */
    private val fillExpiryJob = AtomicReference<Job?>(null)

    /** auctionIds already destroyed, so a fill's terminal telemetry is emitted once. */
    private val destroyedAuctionIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** `true` when an uncommitted fill is currently held. */
    val hasUncommittedFill: Boolean
        get() = fillEntry.get() != null

    /** Scope used for loads that outlive their caller. */
    val detachedLoadScope: CoroutineScope get() = scope

    /**
     * Deposits [entry] as the single uncommitted fill. Returns whether the
     * fill was accepted; with caching disabled nothing is deposited.
     *
     * An existing uncommitted fill is displaced and destroyed. A deposited
     * fill's wrapper rendering is suspended until it is adopted.
     */
    fun depositUncommitted(entry: FillEntry): Boolean {
        // The provider is read on every call, so a provider set later applies to the next deposit.
        if (!cacheEnabledProviderHolder.get().invoke()) return false

        // A wrapper that cannot render (destroyed, or preserved non-transferable)
        // must never become the coordinator's fill.
        val wrapper = entry.wrapper
        if (wrapper.isDestroyed) return false
        // Preserved fills must be transferable to be handed to another caller.
        if (entry.source == "preserved" && !wrapper.isTransferable) return false

        // The swap is atomic, so only this caller sees the displaced entry and destroys it. It is
        // destroyed exactly once even under concurrent deposits.
        val displaced = fillEntry.getAndSet(entry)
        // The old entry's expiry timer is cancelled before a new one is scheduled, keeping at most
        // one expiry job.
        fillExpiryJob.getAndSet(null)?.cancel()
        if (displaced != null) {
            logger.i("Displacing uncommitted fill (auction=${displaced.auctionId}) for new (auction=${entry.auctionId})")
            destroyFill(displaced, reason = REASON_DISPLACED)
        }

        // Guarded so a throwing suspend can't skip the FillDeposited emit
        // and expiry scheduling below.
        runCatching { entry.wrapper.suspendRendering() }

        scheduleExpiry(entry)
        metricsTelemetryTracker.track(
            TelemetryMetric.FillDeposited(
                auction = entry.auctionContext,
                auctionPayload = entry.auctionPayload,
                bidPayload = entry.bidPayload,
                inFlight = entry is FillEntry.InFlight,
            )
        )
        logger.i("Deposited uncommitted fill (auction=${entry.auctionId}, inFlight=${entry is FillEntry.InFlight})")
        return true
    }

    /**
     * Removes and returns the uncommitted fill, resuming its rendering and
     * emitting FillAdopted. `null` when nothing is held.
     */
    fun adoptUncommitted(): FillEntry? {
        val entry = fillEntry.getAndSet(null) ?: return null
        fillExpiryJob.getAndSet(null)?.cancel()
        // The adopted auction is forgotten. A later destroy of a fill with the same auctionId
        // still emits its terminal telemetry.
        destroyedAuctionIds.remove(entry.auctionId)

        // A resume failure must not stop the entry from being returned, since it is already
        // removed from the slot.
        runCatching { entry.wrapper.resumeRendering() }

        // Adoption proves fills are being used, so earlier failures stop delaying the next
        // preload.
        resetPreloadBackoff()

        // Only preload-sourced fills count toward the commit rate the guardrail measures.
        if (entry.source == "preload") {
            preloadsCommitted.incrementAndGet()
            metricsTelemetryTracker.track(TelemetryMetric.PreloadCommitted)
        }

        metricsTelemetryTracker.track(
            TelemetryMetric.FillAdopted(
                auction = entry.auctionContext,
                auctionPayload = entry.auctionPayload,
                bidPayload = entry.bidPayload,
            )
        )

        logger.i("Adopted uncommitted fill (auction=${entry.auctionId}, source=${entry.source})")
        return entry
    }

    /**
     * Cancels an in-flight preload and destroys the uncommitted fill (if
     * held) under [reason], emitting
     * [TelemetryMetric.FillExpiredUncommitted]`(reason)`.
     */
    fun flushUncommitted(reason: String) {
        // The preload job is stopped before the slot is cleared, so a running preload is cancelled
        // alongside the flush.
        cancelPreload()
        val entry = fillEntry.getAndSet(null) ?: return
        fillExpiryJob.getAndSet(null)?.cancel()
        destroyFill(entry, reason)
    }

    /**
     * Destroys the uncommitted fill only when it is anchored to [activity],
     * either as its originating Activity or through its wrapper's view context.
     */
    fun flushUncommittedIfOriginatingActivity(activity: Activity) {
        val held = fillEntry.get() ?: return
        val heldActivity = resolveActivity(held.wrapper.viewContext)
        // Both anchors are checked, because a fill may be shown in an Activity other than the one
        // that created it.
        if (held.originatingActivity === activity || heldActivity == activity) {
            flushUncommitted(REASON_ACTIVITY)
        }
    }

    private fun resolveActivity(context: Context?): Activity? {
        var current: Context? = context
        // Unwraps ContextWrapper layers until an Activity is found. A chain with no Activity, or a
        // null context, yields null.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    private fun destroyFill(entry: FillEntry, reason: String) {
        // A fill's terminal telemetry is emitted only once.
        if (!destroyedAuctionIds.add(entry.auctionId)) {
            logger.d("Skipping already-destroyed fill (auction=${entry.auctionId})")
            return
        }
        // An in-flight fill's load is cancelled before its wrapper is destroyed.
        cancelPendingLoad(entry)
        if (entry.source == "preload") {
            preloadsExpiredUnused.incrementAndGet()
            metricsTelemetryTracker.track(TelemetryMetric.PreloadExpiredUnused)
        }
        metricsTelemetryTracker.track(
            TelemetryMetric.FillExpiredUncommitted(
                auction = entry.auctionContext,
                auctionPayload = entry.auctionPayload,
                bidPayload = entry.bidPayload,
                reason = reason,
            )
        )
        // Report the destroyed state first, then destroy the wrapper.
        runCatching { entry.wrapper.trackDestroyed(reason) }
        runCatching { entry.wrapper.destroy() }
        logger.i("Destroyed uncommitted fill (auction=${entry.auctionId}, source=${entry.source}, reason=$reason)")
    }

    private fun scheduleExpiry(entry: FillEntry) {
        val job = scope.launch {
            // Remaining TTL measured on the injected provider clock.
            val waited = timeProvider.elapsedRealtime() - entry.createdAt
            // Waits only for the TTL left on the provider clock. For example, ttlMs 30000,
            // createdAt 10000 and now 25000 give a 15000 ms delay. A fill already past its TTL
            // gets a delay clamped to 0, so it expires at once.
            delay((entry.ttlMs - waited).coerceAtLeast(0L))
            // The CAS succeeds only if this same entry still occupies the slot. If the fill was
            // adopted, flushed or displaced meanwhile, the job does nothing, so a stale timer
            // never destroys a newer fill.
            if (fillEntry.compareAndSet(entry, null)) {
                fillExpiryJob.getAndSet(null)?.cancel()
                destroyFill(
                    entry,
                    if (entry.source == "preload") REASON_PRELOAD_EXPIRED
                    else REASON_TTL,
                )
            }
        }
        fillExpiryJob.set(job)
    }

    /** An in-flight fill's pending load is cancelled before destruction. */
    private fun cancelPendingLoad(entry: FillEntry) {
        if (entry is FillEntry.InFlight) {
            // Any failure while cancelling is swallowed, so destruction continues.
            runCatching { entry.pendingLoad.cancel() }
        }
    }

    // ---- preload state machine ---------------------------------------------

    /** `true` while a preload is in flight for this ad unit. */
    private val preloadInFlight = AtomicBoolean(false)

    /**
     * An impression while the slot is empty and no preload is in flight
     * starts a preload, gated by the config snapshot, publisher targeting,
     * the auto-disable latch and backoff.
     *
     * Impressions whose network name equals `"googleWaterfall"` emit
     * [TelemetryMetric.PreloadSkipped]`("adapter_pool_exclusion")` and
     * return without starting a preload.
     *
     * The in-flight gate is a CAS: only one preload may be in flight at a
     * time per ad unit.
     */
    fun onImpression(networkName: String, config: PreloadConfig) {
        if (!config.globalEnabled || !config.adUnitEnabled) return
        if (!config.cacheEnabled || config.hasPublisherTargeting()) return
        if (autoDisabled.get()) return

        if (networkName == ADAPTER_GOOGLE_WATERFALL) {
            metricsTelemetryTracker.track(
                TelemetryMetric.PreloadSkipped(REASON_ADAPTER_POOL_EXCLUSION),
            )
            return
        }

        // Checked before the CAS, so an occupied slot never takes the in-flight flag.
        if (hasUncommittedFill) return // slot already occupied
        // Only the caller that flips the flag from false to true goes on. All others return.
        if (!preloadInFlight.compareAndSet(false, true)) return // one in-flight per unit

        // Backoff gate: no attempt inside the backoff window.
        val now = timeProvider.elapsedRealtime()
        // The flag was taken by the CAS above, so it must be released here or no preload could
        // ever start again. A reset window of 0 never blocks.
        if (now < backoffUntilMs.get()) {
            preloadInFlight.set(false)
            return
        }

        startPreload(config)
    }

    /**
     * Counts and launches a preload through the installed loader; without a
     * loader the in-flight flag is released and nothing starts.
     */
    private fun startPreload(config: PreloadConfig) {
        // Without a loader nothing is counted and the flag is released for later impressions.
        val loader = preloadLoader ?: run {
            preloadInFlight.set(false)
            return
        }
        // Counted before launch, so the guardrail's created total includes preloads still running.
        preloadsCreated.incrementAndGet()
        metricsTelemetryTracker.track(TelemetryMetric.PreloadStarted)
        // LAZY so the job is registered in preloadJob before it runs.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val self = coroutineContext[Job]
            var cancelled = false
            try {
                when (val outcome = loader.load()) {
                    is PreloadOutcome.Loaded -> {
                        val deposited = coordinatorDepositPreload(outcome.entry, config)
                        // A rejected preload leaves an unshown wrapper: destroy
                        // it and count the attempt toward backoff.
                        if (deposited) resetPreloadBackoff() else {
                            destroyOrphanPreloadWrapper(outcome.entry)
                            recordPreloadFailure()
                        }
                    }
                    is PreloadOutcome.Failed -> recordPreloadFailure()
                }
            } catch (e: CancellationException) {
                // Cancellation is not a failure: no backoff penalty.
                cancelled = true
                // Rethrown so the coroutine completes as cancelled. finally still runs.
                throw e
            } catch (e: Exception) {
                logger.e("Preload load threw", e)
                recordPreloadFailure()
            } finally {
                // Release the in-flight flag only if this job is still the
                // registered one.
                if (preloadJob.compareAndSet(self, null)) {
                    preloadInFlight.set(false)
                }
                // A cancelled preload skips the guardrail, so flushes don't count as evidence of a
                // low commit rate.
                if (!cancelled) {
                    evaluateGuardrail(config)
                }
            }
        }
        preloadJob.set(job)
        job.start()
    }

    /** The single in-flight preload job (one per ad unit). */
    private val preloadJob = AtomicReference<Job?>(null)

    /** Cancels an in-flight preload and releases the in-flight flag. */
    private fun cancelPreload() {
        // The flag is cleared here, because the cancelled job's CAS in finally no longer matches
        // preloadJob.
        preloadJob.getAndSet(null)?.cancel()
        preloadInFlight.set(false)
    }

    /** Deposits a resolved preload through [depositUncommitted]. */
    internal fun coordinatorDepositPreload(entry: FillEntry.Loaded, config: PreloadConfig): Boolean {
        if (!depositUncommitted(entry)) return false

        logger.i("Preloaded fill deposited (auction=${entry.auctionId})")
        return true
    }

    /**
     * Destroys the wrapper of a resolved preload that was rejected at
     * deposit, reporting the destroyed state before destroy().
     */
    internal fun destroyOrphanPreloadWrapper(entry: FillEntry.Loaded) {
        // Each step is guarded separately, so a throwing trackDestroyed still lets destroy() run.
        runCatching {
            entry.wrapper.trackDestroyed(REASON_PRELOAD_DEPOSIT_FAILED)
        }
        runCatching { entry.wrapper.destroy() }
        logger.w("Preload fill rejected by inventory; destroyed orphan (auction=${entry.auctionId})")
    }

    /**
     * A preload failed: increase the bounded exponential backoff window
     * (base to cap). On success [resetPreloadBackoff] is called instead.
     */
    internal fun recordPreloadFailure() {
        val step = backoffStep.getAndIncrement()
        // step is read before incrementing, so the first failure waits the base delay. Steps
        // 0,1,2,3,4,5 give 5000, 10000, 20000, 40000, 80000 and 160000 ms. Step 6 computes 320000,
        // which is capped to 300000.
        val delay = (PRELOAD_BACKOFF_BASE_MS * PRELOAD_BACKOFF_FACTOR.pow(step.toDouble()))
            .toLong()
            .coerceAtMost(PRELOAD_BACKOFF_CAP_MS)
        // The window is an absolute deadline on the provider's elapsedRealtime clock, which
        // onImpression compares against.
        backoffUntilMs.set(timeProvider.elapsedRealtime() + delay)
        logger.i("Preload failed; backing off for ${delay}ms (step=$step)")
    }

    /** Resets the backoff window. */
    internal fun resetPreloadBackoff() {
        backoffStep.set(0)
        backoffUntilMs.set(0)
    }

    /** A publisher load succeeded; resets the preload backoff. */
    fun onPublisherLoadSuccess() {
        // Any successful publisher load also clears the preload backoff.
        resetPreloadBackoff()
    }

    private val backoffUntilMs = AtomicLong(0)
    private val backoffStep = AtomicInteger(0)

    // ---- preload counters ---------------------------------------------------

    /** Preloads dispatched. */
    private val preloadsCreated = AtomicInteger(0)

    /** Preloads adopted from the uncommitted slot. */
    private val preloadsCommitted = AtomicInteger(0)

    /** Preloads destroyed unused. */
    private val preloadsExpiredUnused = AtomicInteger(0)

    val preloadCreatedCount: Int get() = preloadsCreated.get()

    val preloadCommittedCount: Int get() = preloadsCommitted.get()

    val preloadExpiredUnusedCount: Int get() = preloadsExpiredUnused.get()

    /** `true` once the commit-rate guardrail below has fired. */
    private val autoDisabled = AtomicBoolean(false)

    /** `true` while a preload is in flight for this ad unit. */
    val isPreloadInFlight: Boolean get() = preloadInFlight.get()

    /** `true` once the guardrail has fired. */
    val isPreloadAutoDisabled: Boolean get() = autoDisabled.get()

    /**
     * Guardrail: once at least [GUARDRAIL_CREATED_FLOOR] preloads were
     * created, a commit-rate below the configured floor disables preloads
     * for this coordinator. Fires once.
     */
    internal fun evaluateGuardrail(config: PreloadConfig) {
        val floor = config.commitRateFloorPct
        // A floor of zero or below switches the guardrail off entirely.
        if (floor <= 0) return
        val created = preloadsCreated.get()
        // Before GUARDRAIL_CREATED_FLOOR preloads exist, the rate is too noisy to act on.
        if (created < GUARDRAIL_CREATED_FLOOR) return
        if (autoDisabled.get()) return
        val commitRate = if (created > 0) preloadsCommitted.get().toDouble() / created else 0.0
        // Take floor 20 and created 5. With 0 commits the rate is 0.0 < 0.2 and the latch fires.
        // With 1 commit the rate is exactly 0.2 and it does not. The CAS makes PreloadDisabled
        // emit at most once.
        if (commitRate < floor / 100.0 && autoDisabled.compareAndSet(false, true)) {
            metricsTelemetryTracker.track(TelemetryMetric.PreloadDisabled(commitRate))
            logger.w("Preload auto-disabled for $adUnitId (commitRate=$commitRate, floor=$floor%)")
        }
    }

    companion object {
        /** Network name of impressions excluded from preloading. */
        const val ADAPTER_GOOGLE_WATERFALL = "googleWaterfall"

        /** Bounded exponential preload backoff: base. */
        const val PRELOAD_BACKOFF_BASE_MS = 5_000L

        /** Bounded exponential preload backoff: factor. */
        const val PRELOAD_BACKOFF_FACTOR = 2.0

        /** Bounded exponential preload backoff: cap. */
        const val PRELOAD_BACKOFF_CAP_MS = 300_000L

        /** Preloads that must be created before the commit-rate guardrail applies. */
        const val GUARDRAIL_CREATED_FLOOR = 5

        const val REASON_ACTIVITY = "activity_destroyed"
        const val REASON_ADAPTER_POOL_EXCLUSION = "adapter_pool_exclusion"
        const val REASON_DEINIT = "deinitialize"
        const val REASON_DISPLACED = "displaced"
        const val REASON_MEMORY = "memory"
        const val REASON_PRELOAD_DEPOSIT_FAILED = "preload_deposit_failed"
        const val REASON_PRELOAD_EXPIRED = "preload_expired"
        const val REASON_PRIVACY = "privacy_change"
        const val REASON_TTL = "ttl"
    }
}
