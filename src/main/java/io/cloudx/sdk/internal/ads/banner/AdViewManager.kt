package io.cloudx.sdk.internal.ads.banner

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/**
 * The main business logic of the BannerView, that is, it manages the lifecycle of banners.
 *
 * Responsibilities:
 * 1) manages all inner logic of the BannerView,
 * 2) works (with banners) in a pipeline manner: load -> show -> refresh,
 * 3) handles the business logic of telemetry, that is, subscribes / cancels subscriptions and asks tracking,
 * 4) schedules automatic refreshes if enabled.
 */
internal class AdViewManager(
    private val adUnitId: String,
    internal val adLoader: CXAdLoader<AdViewWrapper>,
    bannerVisibility: StateFlow<Boolean>,
    // Auto-refresh interval, in seconds.
    internal val refreshSeconds: Int,
    // Per-ad-unit auto-refresh killswitch from server configuration. When true the manager stays in manual mode:
    // the refresh timer starts disabled, no refresh loop is started at init, and startAutoRefresh() is ignored.
    private val autoRefreshDisabled: Boolean,
    internal val metricsTelemetryTracker: MetricsTelemetryTracker,
    // When true, loads made while auto-refresh is off report onAdLoaded at fill time and let the creative load
    // continue in the background.
    private val optimisticLoadingEnabled: Boolean = false,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    // Fill-caching toggle; defaults to off.
    private val cacheEnabledProvider: () -> Boolean = { false },
    // TTL of fills deposited into the coordinator's store.
    private val fillTtlMs: Long = DEFAULT_FILL_TTL_MS,
    // Fill-source metric sink; defaults to the no-op notifier.
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    // Per-ad-unit concurrent publisher load cap. A load() that would exceed it is rejected
    // (listener.onAdLoadFailed(..LOAD_REJECTED_CONCURRENCY) + LoadRejectedConcurrency).
    private val maxConcurrentLoads: Int = 0,
    /**
     * Per-entity preload strategy resolved at the higher entity level. Defaults to all triggers off with this
     * manager's fill TTL so the prefetch chain stays behaviour-neutral when not wired.
     */
    internal val preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false, fillTtlMs),
    // The registered container for this ad unit, if any. Wrappers adopted from the fill store are re-bound to it.
    // Null for headless use, where adopted-fill rebinding is skipped.
    private val adViewContainer: CXAdViewContainer? = null,
) : CloudXDestroyable {

    internal val logger = CXLogger.forAdUnit("AdViewManager", adUnitId)
    internal val coordinator: AdUnitCoordinator = AdUnitCoordinators.forAdUnit(adUnitId)

    private val scope = ThreadUtils.createMainScope("AdViewManager")
    // main scope
    internal var currentBanner: LoadedAd<AdViewWrapper>? = null
    internal var currentBannerShown = false // if impression was fired
    internal var inlineVideoActive: Boolean = false
    private var isDestroyed = false

    /**
     * Milliseconds for banner view auto-refresh loop.
     */
    internal val refreshDelayMillis = TimeUnit.SECONDS.toMillis(refreshSeconds.toLong()) // could be zero :)

    // Timer driving banner refresh
    internal val bannerRefreshTimer = AdViewSuspendableTimer(
        isBannerContainerVisible = bannerVisibility,
        autoRefreshEnabledFromApp = !autoRefreshDisabled, // Server killswitch: manual mode from the start when disabled
    )

    // Loading start time for telemetry method load event
    private val loadStartTimeMs = AtomicLong(0L)

    // Concurrent publisher-load cap reservation (null when none held).
    private var loadToken: AdUnitCoordinator.LoadToken? = null

    // job running the refresh loop
    private var refreshJob: Job? = null

    // event observer job - observes wrapper events for telemetry and client callbacks
    private var eventObserverJob: Job? = null

    // Optimistic background job that follows the in-flight creative load (null when none).
    private var optimisticJob: Job? = null

    /** The optimistic fill's wrapper whose creative is still loading; deposited into the coordinator's store on
     *  destroy() so a later load() can adopt it. */
    @Volatile internal var inFlightWrapper: AdViewWrapper? = null

    /** The optimistic fill's pending creative load, handed over with the wrapper on deposit. */
    @Volatile internal var inFlightPendingLoad: Deferred<CXResult<CloudXAd>>? = null

    /** Auction context and payload of the optimistic fill, used when depositing it. */
    @Volatile internal var inFlightAuctionContext: TelemetryAuctionContext? = null
    @Volatile private var inFlightAuctionPayload: String = ""

    /** True once the in-flight optimistic fill was deposited. Reset per optimistic fill. */
    @Volatile internal var inFlightDeposited: Boolean = false

    var listener: CloudXAdViewListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    init {
        // Route the store's cache gate through this manager's provider.
        coordinator.setCacheEnabledProvider(cacheEnabledProvider)
        // In manual mode, nothing runs until load() starts the loop.
        if (!autoRefreshDisabled) startRefreshLoop()
    }

    fun load() {
        if (isDestroyed) {
            logger.w("load() called after destroy()")
            return
        }
        if (bannerRefreshTimer.isAutoRefreshEnabled) {
            logger.w("Unable to load a new ad. Auto-refresh is enabled.")
            metricsTelemetryTracker.track(TelemetryMetric.LoadRejectedAutoRefresh)
            return
        }
        if (loadInFlight) {
            logger.w("Ad already loading")
            metricsTelemetryTracker.track(TelemetryMetric.LoadRejectedInflight)
            return
        }

        val existingBanner = currentBanner
        // A loaded but unshown banner is returned again rather than being replaced, so a repeat
        // load() causes no new auction.
        if (existingBanner != null && !currentBannerShown) {
            logger.w("Ad already loaded")
            // load() returns the cached banner without a new auction.
            metricsTelemetryTracker.track(TelemetryMetric.LoadServedCached)
            loadStartTimeMs.compareAndSet(0, timeProvider.uptimeMillis())
            recordMethodLoad(existingBanner.telemetry)
            listener?.onAdLoaded(existingBanner.ad)
            return
        }

        // compareAndSet keeps the earliest start time. A sample still pending from an earlier call
        // is not overwritten, and recordMethodLoad later resets the value to zero.
        loadStartTimeMs.compareAndSet(0, timeProvider.uptimeMillis())

        // Finish any previous token before proceeding
        loadToken?.finish()
        loadToken = null

        // Try to adopt a preserved fill before the concurrency gate and the network, so an adopted fill
        // bypasses the cap.
        // While inline video plays, the stored fill stays in the store and the load takes the regular path.
        val adopted = if (inlineVideoActive) null else coordinator.adoptUncommitted()
        // Adoption happens before the concurrency gate, so a stored fill is served even when the
        // cap is reached.
        if (adopted != null) {
            val adoptedWrapper = adopted.wrapper
            if (adoptedWrapper is AdViewWrapper) {
                // Clear the adopted fill's auction from dedup.
                adLoader.clearAuctionDedup(adopted.auctionId)
                // Re-bind the adopted wrapper to the registered container, if any.
                if (adViewContainer != null) {
                    adoptedWrapper.rebindAdViewContainer(adViewContainer)
                }
                adoptedWrapper.attachToAdViewContainer()
                // Replace the current banner with the adopted one.
                destroyCurrentBanner()
                val recovered = LoadedAd(
                    wrapper = adoptedWrapper,
                    ad = adoptedWrapper.currentAdSnapshot,
                    telemetry = AdLoadTelemetry(auction = adopted.auctionContext, auctionPayload = adopted.auctionPayload),
                    origin = AdOrigin.CLOUDX_AUCTION,
                )
                notifyLoaded(recovered, previousAuctionId = null, fillSource = adopted.source)
                observeBannerEvents(recovered)
                logger.i("Adopted preserved fill (auction=${adopted.auctionId})")
                return
            }
            // The adopted fill is not a banner wrapper: treat it as a logic error and discard it.
            logger.e("Adopted fill wrapper type mismatch for $adUnitId — destroying orphan")
            // Report the discarded wrapper as destroyed.
            adopted.wrapper.trackDestroyed("adopt_type_mismatch")
            // The mismatched wrapper is destroyed here because nothing else holds it after
            // adoption.
            adopted.wrapper.destroy()
        }

        loadStartTimeMs.compareAndSet(0, timeProvider.uptimeMillis())

        // Fill miss: acquire the per-ad-unit concurrency slot synchronously, so the next load() sees it taken
        // before any coroutine is launched.
        val acquired = coordinator.tryBeginPublisherLoad(maxConcurrentLoads)
        if (acquired == null) {
            rejectLoadOverCap()
            return
        }
        loadToken = acquired
        // This is set synchronously, before the refresh coroutine starts, so a second load() in
        // the same frame is rejected as in-flight.
        loadInFlight = true

        // Run the load through the refresh loop.
        startRefreshLoop()
    }

    private var loadInFlight = false

    /**
     * Per-ad-unit concurrent-load cap reached. Do NOT load, deposit, or prefetch; reject the publisher
     * call cleanly.
     */
    private fun rejectLoadOverCap() {
        logger.w("Load rejected: per-ad-unit concurrent load cap reached (${maxConcurrentLoads})")
        metricsTelemetryTracker.track(TelemetryMetric.LoadRejectedConcurrency)
        val error = CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError(
            "Concurrent ad load limit reached for ad unit $adUnitId."
        )
        // Emit the method-load sample with the rejection error so a failure always produces one.
        recordMethodLoad(error = error)
        listener?.onAdLoadFailed(adUnitId, error)
    }

    /**
     * Start the auto-refresh (autoloading) of the banner ads.
     */
    fun startAutoRefresh() {
        if (autoRefreshDisabled) {
            // Server killswitch: the ad unit is manual-only, so auto-refresh can never be enabled.
            logger.w("Ignoring startAutoRefresh(): auto-refresh is disabled for this ad unit by server configuration. Call load() to request an ad instead.")
            return
        }
        logger.i("Starting auto-refresh")
        // Switching to auto-refresh abandons any optimistic background work, so its result cannot
        // arrive late.
        optimisticJob?.cancel()
        optimisticJob = null
        bannerRefreshTimer.resume()
        // The loop is not restarted while inline video plays. onInlineVideoTerminal restarts it
        // when the video ends.
        if (!inlineVideoActive && (refreshJob?.isActive != true)) {
            startRefreshLoop()
        }
    }

    /**
     * Stop the auto-refresh (autoloading) of the banner ads.
     */
    fun stopAutoRefresh() {
        logger.i("Stopping auto-refresh")
        bannerRefreshTimer.pause()
    }

    internal fun startRefreshLoop(loadImmediately: Boolean = true) {
        refreshJob?.cancel()
        // Cancel any in-flight optimistic background job so its result can't land late.
        optimisticJob?.cancel()
        optimisticJob = null
        refreshJob = scope.launch {
            runBannerRefreshLoop(loadImmediately = loadImmediately, adViewManager = this@AdViewManager)
        }
    }

    /**
     * Loads a banner; called by the refresh loop. Tracks loadInFlight and releases the load token when done.
     *
     * Note: method load time is measured elsewhere.
     */
    internal suspend fun loadBanner() {
        loadInFlight = true
        try {
            doLoadBanner()
        } catch (ce: CancellationException) {
            // Ensure loadInFlight is reset on coroutine cancellation (e.g. auto-refresh loop cancelled during load)
            loadInFlight = false
            // The cancellation is rethrown so structured concurrency still unwinds the refresh
            // loop.
            throw ce
        } catch (t: Throwable) {
            // Ensure loadInFlight is reset even if doLoadBanner() throws
            loadInFlight = false
            // On an unexpected throw the slot is released before the throw propagates. On
            // cancellation it is not released here, but destroy() or the next load() finishes the
            // token.
            loadToken?.finish()
            throw t
        }
        loadInFlight = false
        // Release the concurrent-load slot once the load settles.
        loadToken?.finish()
    }

    private suspend fun doLoadBanner() {
        logger.d("Loading banner")

        // The previous banner's auctionId: cleared from dedup after the new fill commits.
        val previousAuctionId = adLoader.lastAuctionSnapshot.context?.auctionId

        // Optimistic delivery applies only to manual loads. In auto-refresh mode the blocking path
        // is always used.
        if (optimisticLoadingEnabled && !bannerRefreshTimer.isAutoRefreshEnabled) {
            loadBannerOptimistic(previousAuctionId)
            return
        }

        try {
            val loaded = adLoader.load(loadStartTimeMs.get())
            when (loaded) {
                is CXResult.Success -> onBannerLoaded(loaded.value, previousAuctionId)
                is CXResult.Failure -> onBannerLoadFailed(loaded.error)
            }
        } catch (ce: CancellationException) {
            // Cancellation propagates to the caller.
            throw ce
        } catch (e: Exception) {
            logger.e("Unexpected error during banner load", e)
            onBannerLoadFailed(e.toCloudXError())
        }
    }

    /**
     * Optimistic load: return a fill as soon as it arrives (before its creative loads) and let the
     * creative load run in the background.
     */
    private suspend fun loadBannerOptimistic(previousAuctionId: String?) {
        // When fill caching is enabled, run the optimistic load on the coordinator's detached load scope;
        // otherwise use the manager scope.
        val loadScope = if (cacheEnabledProvider()) coordinator.detachedLoadScope else scope
        // A cancellation is rethrown so that the loadBanner wrapper can reset loadInFlight. Any
        // other exception is reported as a load failure, and the optimistic state is left unset.
        val outcome = try {
            adLoader.loadOrOptimistic(loadScope, loadStartTimeMs.get())
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            logger.e("Unexpected error during optimistic banner load", e)
            onBannerLoadFailed(e.toCloudXError())
            return
        }
        when (outcome) {
            is CXAdLoader.OptimisticOutcome.Blocking -> when (val r = outcome.result) {
                is CXResult.Success -> onBannerLoaded(r.value, previousAuctionId)
                is CXResult.Failure -> onBannerLoadFailed(r.error)
            }
            is CXAdLoader.OptimisticOutcome.Optimistic -> {
                // Inline video is active: drop the fill and fail the load.
                if (inlineVideoActive) {
                    // The pending creative load is cancelled before its wrapper is destroyed. This
                    // keeps a background completion from touching a destroyed wrapper.
                    outcome.pendingLoad.cancel()
                    outcome.loadedAd.wrapper.destroy()
                    onBannerLoadFailed(CloudXErrorCode.LOAD_NOT_ALLOWED_WHILE_SHOWING.toCloudXError(
                        "Unable to load a new ad while inline video is active."
                    ))
                    return
                }
                logger.i("Optimistic: onAdLoaded fired at fill (${outcome.loadedAd.ad.networkName}); creative load continues in background")
                notifyLoaded(outcome.loadedAd, previousAuctionId)
                // Track the not-yet-activated in-flight fill so destroy() can deposit it.
                inFlightWrapper = outcome.loadedAd.wrapper
                inFlightPendingLoad = outcome.pendingLoad
                inFlightAuctionContext = outcome.loadedAd.telemetry?.auction
                inFlightAuctionPayload = outcome.loadedAd.telemetry?.auctionPayload ?: ""
                inFlightDeposited = false
                optimisticJob = scope.launch { OptimisticBannerLoad(outcome, this@AdViewManager, outcome.loadedAd).run() }
            }
        }
    }

    /**
     * Delivers the load-success side of a loaded ad (releases the load token, records metrics, fires coordinator
     * signal, invokes the onAdLoaded callback) WITHOUT activating/displaying it — so the optimistic path can notify
     * at the fill moment while the creative/wrapper is still downloading.
     *
     * @param fillSource source of the fill, passed to the fill-source notifier; only "auction" fills signal the
     *   coordinator. Defaults to "auction".
     */
    private fun notifyLoaded(banner: LoadedAd<AdViewWrapper>, previousAuctionId: String?, fillSource: String = "auction") {
        // The load slot is released when the fill is announced, not when the creative finishes. A
        // background creative load therefore does not count toward the concurrency cap.
        loadToken?.finish()
        // A successful fill turns the visibility bypass back off. After a failure,
        // onBannerLoadFailed turns it on, so the next retry is not held back by visibility.
        bannerRefreshTimer.bypassVisibilityCheck = false

        // Clear the previous auctionId from dedup now that the new fill has committed, so a future
        // programmatic show isn't blocked by the refresh-path dedup.
        if (previousAuctionId != null) {
            adLoader.clearAuctionDedup(previousAuctionId)
        }

        // Only auction fills signal the coordinator; adopted fills were already served from the store.
        if (fillSource == "auction") {
            coordinator.onPublisherLoadSuccess()
        }

        recordMethodLoad(telemetry = banner.telemetry) // pass auctionContext + auctionId for instrumentation
        // Route to the fill-source notifier (distinct from the impression-layer MetricsTelemetryTracker).
        val auctionId = banner.telemetry?.auction?.auctionId ?: ""
        fillSourceNotifier.notifyLoadSuccess(adUnitId, auctionId, fillSource)

        listener?.onAdLoaded(banner.ad)
    }

    /** Blocking path: activate the ready banner, then notify the load-success side. */
    private fun onBannerLoaded(banner: LoadedAd<AdViewWrapper>, previousAuctionId: String?) {
        if (!activateBanner(banner)) {
            // Don't resume the timer etc.
            if (!bannerRefreshTimer.isAutoRefreshEnabled) {
                onBannerLoadFailed(CloudXErrorCode.LOAD_NOT_ALLOWED_WHILE_SHOWING.toCloudXError(
                    "Unable to load a new ad while inline video is active."
                ))
            }
            return
        }

        notifyLoaded(banner, previousAuctionId)
    }

    private fun onBannerLoadFailed(error: CloudXError) {
        loadToken?.finish()
        bannerRefreshTimer.bypassVisibilityCheck = true
        recordMethodLoad(error = error)
        listener?.onAdLoadFailed(adUnitId, error)
    }

    /**
     * Emits `method_load_ms` for the in-flight `load()` and clears the start time. Guarded by the
     * `loadStartTimeMs` non-zero check so it is a one-shot: a repeat call is a no-op, as is a call
     * with nothing in flight.
     */
    private fun recordMethodLoad(
        telemetry: AdLoadTelemetry? = null,
        error: CloudXError? = null,
    ) {
        // getAndSet clears the start time atomically, so only the first of several racing success
        // or failure paths emits the sample. A zero start means no sample is pending.
        val startMs = loadStartTimeMs.getAndSet(0L)
        if (startMs > 0L) {
            // Uses uptime, which stops during deep sleep, so the latency only counts awake time.
            // For example, a start at 10_000 and an end at 10_350 give 350 ms.
            val latencyMs = timeProvider.uptimeMillis() - startMs
            metricsTelemetryTracker.track(
                TelemetryMetric.MethodLoad(
                    duration = latencyMs,
                    auction = telemetry?.auction,
                    auctionPayload = telemetry?.auctionPayload ?: "",
                    error = error?.toTelemetryError(),
                )
            )
        }
    }

    /**
     * Returns false if this activation is dropped (current inline video makes it invalid);
     * caller should not resume the timer, etc., that is, "abort".
     */
    internal fun activateBanner(banner: LoadedAd<AdViewWrapper>): Boolean {
        // Re-activating the same wrapper is allowed while inline video plays. Only a different
        // incoming wrapper is destroyed and rejected.
        if (inlineVideoActive && currentBanner?.wrapper !== banner.wrapper) {
            // Discard the new ad while inline video is active.
            logger.d("Discarding refresh result while inline video is active")
            banner.wrapper.destroy()
            return false
        }

        // The old banner is read before depositLoadedFillIfEligible runs, because a successful
        // deposit sets currentBanner to null.
        val oldBanner = currentBanner
        // Park the outgoing banner in the fill store when eligible instead of destroying it.
        val displacedParked = depositLoadedFillIfEligible()
        observeBannerEvents(banner)
        banner.wrapper.attachToAdViewContainer()

        // Destroy the old banner if it is a DIFFERENT wrapper instance.
        val hasDifferentInstance = oldBanner?.wrapper !== banner.wrapper
        if (hasDifferentInstance) {
            oldBanner?.wrapper?.apply {
                // Clear the resume hook before the wrapper can trigger it from destroyed state.
                setRefreshSuspensionListener(null)
            }
            // A parked (deposited) fill must not be destroyed.
            if (!displacedParked) {
                oldBanner?.wrapper?.destroy()
            }
        }
        return true
    }

    private fun observeBannerEvents(banner: LoadedAd<AdViewWrapper>) {
        logger.d("Observing new banner")
        currentBanner = banner
        // An adopted or reused wrapper may already have fired its impression. Seeding the flag
        // from the wrapper keeps load() from serving it again as an unshown cached banner.
        val impressedBeforeAttach = banner.wrapper.didFireImpression
        currentBannerShown = impressedBeforeAttach

        eventObserverJob?.cancel()
        // Wrappers that suspend refresh while displayed report inline video start/end through the
        // suspension listener.
        if (banner.wrapper.suspendsRefreshWhileDisplayed) {
            banner.wrapper.setRefreshSuspensionListener { active ->
                // A stale destroyed wrapper can still emit a final visibility transition after its replacement
                // arrives. The identity guard prevents it from clearing or starting the replacement's state.
                if (currentBanner?.wrapper === banner.wrapper) {
                    if (active) onInlineVideoStarted() else onInlineVideoTerminal()
                }
            }
        } else {
            banner.wrapper.setRefreshSuspensionListener(null)
        }

        // Started undispatched, so the observers subscribe before an impression fired on attach is
        // emitted; the wrapper's event flow has no replay.
        eventObserverJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // wrapper connects event to a listener
            banner.observeEvents(this@AdViewManager, impressedBeforeAttach)
        }
    }

    private fun onInlineVideoStarted() {
        if (inlineVideoActive) return
        inlineVideoActive = true
        bannerRefreshTimer.setInlineVideoActive(true)
    }

    private fun onInlineVideoTerminal() {
        if (!inlineVideoActive) return

        deactivateInlineVideo()
        // An active optimistic job means a fill was announced while the video was playing. That
        // load is reported as failed, and the refresh loop restarts without an immediate load.
        val hasLoadInFlight = optimisticJob?.isActive == true

        if (hasLoadInFlight) {
            onBannerLoadFailed(CloudXErrorCode.LOAD_NOT_ALLOWED_WHILE_SHOWING.toCloudXError(
                "Unable to load a new ad while inline video is active."
            ))
        }

        // loadImmediately is false, so the next refresh waits for the full delay that
        // deactivateInlineVideo restored, instead of replacing the banner right after the video
        // ends.
        startRefreshLoop(loadImmediately = false)
    }

    internal fun deactivateInlineVideo() {
        inlineVideoActive = false
        bannerRefreshTimer.setInlineVideoActive(
            active = false,
            resetTimeoutMs = refreshDelayMillis,
        )
    }

    internal fun destroyCurrentBanner() {
        eventObserverJob?.cancel()
        eventObserverJob = null

        // Reset inline-video state before the banner goes away.
        if (inlineVideoActive) deactivateInlineVideo()

        // An eligible fill is parked in the coordinator's store instead of being destroyed.
        if (!depositLoadedFillIfEligible()) {
            currentBanner?.let {
                logger.d("Destroying current banner")
                it.wrapper.setRefreshSuspensionListener(null)
                it.wrapper.destroy()
            }
        }
        currentBanner = null
    }

    /**
     * Offers the current fill to the coordinator's store instead of destroying it. Only an unseen,
     * transferable, not-destroyed wrapper with telemetry qualifies. Returns true when the fill was parked,
     * in which case `currentBanner` is cleared.
     */
    private fun depositLoadedFillIfEligible(): Boolean {
        val displaced = currentBanner ?: return false
        val wrapper = displaced.wrapper
        // A banner that already fired an impression is never parked, so an adopted fill is always
        // unseen. Both flags are checked because currentBannerShown can also be set by observed
        // events.
        if (wrapper.didFireImpression || currentBannerShown) return false
        if (!wrapper.isTransferable || wrapper.isDestroyed) return false
        val telemetry = displaced.telemetry ?: return false
        val deposited = coordinator.depositUncommitted(
            FillEntry.Loaded(
                wrapper = wrapper,
                auctionContext = telemetry.auction,
                auctionPayload = telemetry.auctionPayload,
                bidPayload = wrapper.bidPayload,
                auctionId = telemetry.auction.auctionId,
                createdAt = timeProvider.elapsedRealtime(),
                ttlMs = fillTtlMs,
                originatingActivity = resolveOriginatingActivity(wrapper),
            )
        )
        if (deposited) {
            // Clearing currentBanner hands ownership to the store. Without this,
            // destroyCurrentBanner or activateBanner would destroy a wrapper that the store still
            // holds.
            currentBanner = null
        }
        return deposited
    }

    /**
     * Deposits the in-flight optimistic fill (its creative still loading) together with its pending load into
     * the coordinator's store, so a later load() can adopt it. Returns true when a fill was deposited.
     */
    private fun depositInFlightFillIfEligible(): Boolean {
        val wrapper = inFlightWrapper ?: return false
        val pendingLoad = inFlightPendingLoad ?: return false
        // A wrapper that was destroyed, or that cannot be moved to another container, stays with
        // this manager and is not deposited.
        if (!wrapper.isTransferable || wrapper.isDestroyed) return false
        val ctx = inFlightAuctionContext ?: return false
        val deposited = coordinator.depositUncommitted(
            FillEntry.InFlight(
                wrapper = wrapper,
                auctionContext = ctx,
                auctionPayload = inFlightAuctionPayload,
                bidPayload = wrapper.bidPayload,
                auctionId = ctx.auctionId,
                createdAt = timeProvider.elapsedRealtime(),
                ttlMs = fillTtlMs,
                originatingActivity = resolveOriginatingActivity(wrapper),
                pendingLoad = pendingLoad,
            )
        )
        if (deposited) {
            // The marker is set only on success. If the deposit fails, the fields are kept and the
            // wrapper is torn down with the manager's scope.
            inFlightDeposited = true
            inFlightWrapper = null
            inFlightPendingLoad = null
            inFlightAuctionContext = null
        }
        return deposited
    }

    private fun resolveOriginatingActivity(wrapper: AdViewWrapper): Activity? {
        // Walks up the ContextWrapper chain to the first Activity. Returns null for a view context
        // with no Activity behind it, such as the application context.
        var ctx: Context? = wrapper.viewContext
        while (ctx != null) {
            if (ctx is Activity) return ctx
            ctx = if (ctx is ContextWrapper) ctx.baseContext else null
        }
        return null
    }

    override fun destroy() {
        isDestroyed = true
        // Park an in-flight optimistic fill before tearing down.
        depositInFlightFillIfEligible()
        loadToken?.finish()
        scope.cancel()
        listener = null
        revenueListener = null
        // Called with no argument here, unlike the per-id calls elsewhere in this class.
        adLoader.clearAuctionDedup()
        // A still-eligible current banner is parked rather than destroyed. Listeners are already
        // null, so no callbacks fire during teardown.
        destroyCurrentBanner()
        bannerRefreshTimer.destroy()
    }

    companion object {
        /**
         * Default TTL of fills parked in the coordinator's store.
         */
        internal const val DEFAULT_FILL_TTL_MS = 240_000L
    }
}
