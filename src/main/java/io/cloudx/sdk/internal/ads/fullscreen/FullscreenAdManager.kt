package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.FillSource
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * True if the job exists and is still active.
 */
private fun Job?.isRunning(): Boolean {
    // A null job counts as not running, so callers need no separate null check.
    return this?.isActive == true
}

/**
 * Owns the load -> show -> close lifecycle of one fullscreen ad unit (interstitial, rewarded, app
 * open). The format managers differ only in their wrapper events, which [eventMapper] turns into
 * [FullscreenAdEvent]s; a null result means the format handled the event itself.
 *
 * - One ad is held at a time; it is shown once and released when it closes or fails to show.
 * - A load() while the ad is showing is queued and runs once the ad has closed.
 * - An unshown, transferable fill is parked in the ad unit's [AdUnitCoordinator] on destroy() and
 *   adopted by the next load() before a new auction is run.
 */
internal class FullscreenAdManager<W : FullscreenAdWrapper<E>, E>(
    tag: String,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    private val adLoader: AdLoader<W>,
    private val eventMapper: (E) -> FullscreenAdEvent?,
    private val showConfirmationTimeoutMs: Long = SHOW_CONFIRMATION_TIMEOUT_MS,
    private val cacheEnabledProvider: () -> Boolean = { false },
    private val fillTtlMs: Long = DEFAULT_FILL_TTL_MS,
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    private val maxConcurrentLoads: Int = 0,
    internal val preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false, fillTtlMs),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : CloudXDestroyable {

    private val logger: CloudXLogger = CXLogger.forAdUnit(tag, adUnitId)

    // Shared per-ad-unit runtime: load cap, fill store and preloads.
    private val coordinator: AdUnitCoordinator = AdUnitCoordinators.forAdUnit(adUnitId)

    // Main-thread scope for all coroutines of this manager.
    private val scope: CoroutineScope = ThreadUtils.createMainScope(tag)

    // Extras set through setExtraParameter(); kept per manager, like the ad objects' own extras.
    private val pubBidRequestExtras = PubBidRequestExtras()

    var listener: CloudXFullscreenAdListener? = null

    var revenueListener: CloudXAdRevenueListener? = null

    // The loaded ad, ready or showing; null when nothing is held.
    private var currentAd: LoadedAd<W>? = null

    // Publisher load slot held while a fresh auction is in flight.
    private var loadToken: AdUnitCoordinator.LoadToken? = null

    private var loadJob: Job? = null
    private var showJob: Job? = null
    private var eventObserverJob: Job? = null

    // True from show() until the ad closes or fails to show.
    private var isShowing = false

    // Set when load() was called while the ad was showing; the load runs once the ad closes.
    private var loadQueuedWhileShowing = false

    // Completed by the event observer with the first Show (true) or Error (false) after show().
    private var showConfirmation: CompletableDeferred<Boolean>? = null

    // Set once the current ad reported an impression; such an ad is never parked for reuse.
    private var currentImpressionFired = false

    private var isDestroyed = false

    // Uptime at the first load() / show() of the current cycle; reset to 0 once reported.
    private val loadStartTimeMs = AtomicLong(0L)
    private val showStartTimeMs = AtomicLong(0L)

    init {
        coordinator.setCacheEnabledProvider(cacheEnabledProvider)
    }

    fun isAdReady(): Boolean {
        val loaded = currentAd ?: return false
        // A showing ad is not ready again: every fill is shown once.
        if (isShowing) return false
        return loaded.wrapper.isAdReady()
    }

    fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }

    fun load() {
        if (isDestroyed) {
            logger.w("load() called after destroy()")
            return
        }
        if (isShowing) {
            // The ad on screen keeps its wrapper until it closes; the load follows then.
            logger.w("Ad is showing; load() queued until it closes")
            metrics().track(TelemetryMetric.LoadQueuedWhileShowing)
            loadQueuedWhileShowing = true
            return
        }
        // Only the first load() of a cycle sets the start time; recordMethodLoad() resets it.
        loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())
        if (loadJob.isRunning()) {
            logger.w("Ad already loading")
            metrics().track(TelemetryMetric.LoadRejectedInflight)
            return
        }

        // A loaded, still ready ad is served again instead of running a new auction.
        currentAd?.let { loaded ->
            if (loaded.wrapper.isAdReady()) {
                logger.w("Ad already loaded")
                metrics().track(TelemetryMetric.LoadServedCached)
                recordMethodLoad(loaded.telemetry)
                // Posted, so the listener runs after load() has returned.
                scope.launch { listener?.onAdLoaded(loaded.ad) }
                return
            }
            logger.i("Discarding loaded ad that is no longer ready before reloading")
            releaseCurrent()
        }

        loadToken?.finish()
        loadToken = null

        // A parked, unshown fill for this ad unit is served before a new auction.
        if (adoptParkedFill()) return

        logger.i("Loading ${adFormat.name.lowercase()} ad")
        // A null token means the per-ad-unit concurrency cap is reached.
        val acquired = coordinator.tryBeginPublisherLoad(maxConcurrentLoads)
        if (acquired == null) {
            rejectLoadOverCap()
            return
        }
        loadToken = acquired
        loadJob = scope.launch {
            try {
                when (val result = adLoader.load(loadStartTimeMs.get())) {
                    is CXResult.Success -> onLoaded(result.value, FillSource.AUCTION)
                    is CXResult.Failure -> onLoadFailed(result.error)
                }
            } catch (e: CancellationException) {
                throw e // destroy() cancels the scope
            } catch (e: Exception) {
                logger.e("Unexpected error during ad load", e)
                onLoadFailed(e.toCloudXError())
            } finally {
                // Released on every exit, so the per-unit cap cannot leak.
                loadToken?.finish()
            }
        }
    }

    fun show(activity: Activity, placement: String?, customData: String?) {
        if (isDestroyed) {
            logger.w("show() called after destroy()")
            return
        }
        showStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())
        val loaded = currentAd
        if (isShowing) {
            failShow(
                loaded?.ad ?: unloadedAd(placement),
                CloudXErrorCode.AD_ALREADY_SHOWING.toCloudXError(),
                loaded?.telemetry,
            )
            return
        }
        if (loaded == null || !loaded.wrapper.isAdReady()) {
            failShow(unloadedAd(placement), CloudXErrorCode.AD_NOT_READY.toCloudXError(), loaded?.telemetry)
            return
        }

        isShowing = true
        val confirmation = CompletableDeferred<Boolean>()
        showConfirmation = confirmation
        showJob = scope.launch {
            try {
                loaded.wrapper.show(activity, placement, customData)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e("Adapter show threw", e)
                onShowFailed(loaded, CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(e.message, e))
                return@launch
            }
            // The adapter has the screen once it reports Show or Error; no answer in time means
            // the ad never appeared.
            val confirmed = withTimeoutOrNull(showConfirmationTimeoutMs) { confirmation.await() }
            if (confirmed == null && currentAd === loaded && isShowing) {
                logger.w("Show not confirmed within ${showConfirmationTimeoutMs}ms")
                onShowFailed(
                    loaded,
                    CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                        "Ad was not displayed within ${showConfirmationTimeoutMs}ms"
                    ),
                )
            }
        }
    }

    override fun destroy() {
        // Set first, so a load() triggered by the teardown callbacks below is ignored.
        isDestroyed = true
        listener = null
        revenueListener = null
        // An unshown, transferable fill is parked for the next manager of this ad unit.
        if (!isShowing && depositLoadedFillIfEligible()) {
            eventObserverJob?.cancel()
        } else {
            releaseCurrent()
        }
        loadToken?.finish()
        scope.cancel()
    }

    // ─── Load ───

    private fun onLoaded(loadedAd: LoadedAd<W>, fillSource: String) {
        // The previous auction's ad is released only once a new fill has arrived.
        releaseCurrent()
        currentAd = loadedAd
        observeEvents(loadedAd)
        // Only auction fills signal the coordinator; adopted fills were already served from the
        // store.
        if (fillSource == FillSource.AUCTION) coordinator.onPublisherLoadSuccess()
        recordMethodLoad(loadedAd.telemetry)
        fillSourceNotifier.notifyLoadSuccess(
            adUnitId,
            loadedAd.telemetry?.auction?.auctionId ?: "",
            fillSource,
        )
        listener?.onAdLoaded(loadedAd.ad)
    }

    private fun onLoadFailed(error: CloudXError) {
        logger.e("Ad load failed: ${error.formattedMessage}", error.cause)
        recordMethodLoad(error = error)
        listener?.onAdLoadFailed(adUnitId, error)
    }

    private fun rejectLoadOverCap() {
        logger.w("Load rejected: per-ad-unit concurrent load cap reached ($maxConcurrentLoads)")
        metrics().track(TelemetryMetric.LoadRejectedConcurrency)
        val error = CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError(
            "Concurrent ad load limit reached for ad unit $adUnitId."
        )
        recordMethodLoad(error = error)
        // Posted, like every other load callback of this manager.
        scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
    }

    /**
     * Adopts the fill parked in the coordinator, if any. Returns true when a load is served from
     * it (an in-flight fill is awaited first).
     */
    @Suppress("UNCHECKED_CAST")
    private fun adoptParkedFill(): Boolean {
        val entry = coordinator.adoptUncommitted() ?: return false
        val wrapper = entry.wrapper
        // Ad unit ids are unique per format, but a parked fill of another format must not be
        // shown through this manager.
        if (wrapper !is FullscreenAdWrapper<*> || wrapper.currentAdSnapshot.adFormat.name != adFormat.name) {
            logger.e("Adopted fill wrapper type mismatch for $adUnitId \u2014 destroying orphan")
            wrapper.trackDestroyed("adopt_type_mismatch")
            wrapper.destroy()
            return false
        }
        adLoader.clearAuctionDedup(entry.auctionId)
        val telemetry = AdLoadTelemetry(entry.auctionContext, entry.auctionPayload)
        val adopted = LoadedAd(wrapper as W, wrapper.currentAdSnapshot, telemetry, AdOrigin.CLOUDX_AUCTION)
        logger.i("Adopted preserved fill (auction=${entry.auctionId})")
        if (entry is FillEntry.InFlight) {
            loadJob = scope.launch {
                when (val result = entry.pendingLoad.await()) {
                    is CXResult.Success -> onLoaded(adopted.copy(ad = result.value), entry.source)
                    is CXResult.Failure -> {
                        wrapper.destroy()
                        onLoadFailed(result.error)
                    }
                }
            }
        } else {
            // Posted, so the listener runs after load() has returned.
            loadJob = scope.launch { onLoaded(adopted, entry.source) }
        }
        return true
    }

    // ─── Show ───

    private fun onShowFailed(loaded: LoadedAd<W>, error: CloudXError) {
        isShowing = false
        showConfirmation = null
        // A fill that failed to show is not shown again.
        if (currentAd === loaded) releaseCurrent()
        failShow(loaded.ad, error, loaded.telemetry)
        runQueuedLoad()
    }

    private fun failShow(ad: CloudXAd, error: CloudXError, telemetry: AdLoadTelemetry?) {
        logger.e(error.formattedMessage)
        recordMethodShow(telemetry, error)
        // Posted, so the listener never runs inside the caller's show().
        scope.launch { listener?.onAdDisplayFailed(ad, error) }
    }

    private fun unloadedAd(placement: String?): CloudXAd =
        UnloadedErrorCloudXAd(adFormat, adUnitId, placement)

    // A load() made while the ad was showing runs now that it has closed.
    private fun runQueuedLoad() {
        if (!loadQueuedWhileShowing || isDestroyed) return
        loadQueuedWhileShowing = false
        load()
    }

    // ─── Events ───

    private fun observeEvents(loadedAd: LoadedAd<W>) {
        eventObserverJob?.cancel()
        currentImpressionFired = false
        eventObserverJob = scope.launch {
            loadedAd.wrapper.event.collect { wrapperEvent ->
                val event = eventMapper(wrapperEvent) ?: return@collect
                // Events of a wrapper that was replaced meanwhile are dropped.
                if (currentAd?.wrapper !== loadedAd.wrapper) return@collect
                onEvent(loadedAd, event)
            }
        }
    }

    private fun onEvent(loadedAd: LoadedAd<W>, event: FullscreenAdEvent) {
        when (event) {
            is FullscreenAdEvent.Show -> {
                logger.i("Ad displayed")
                showConfirmation?.complete(true)
                recordMethodShow(loadedAd.telemetry)
                listener?.onAdDisplayed(event.ad)
            }

            is FullscreenAdEvent.Impression -> {
                logger.i("Ad impression")
                currentImpressionFired = true
                coordinator.onImpression(event.ad.networkName, preloadConfig)
            }

            is FullscreenAdEvent.RevenuePaid -> AdRevenueDispatcher.dispatch(event.ad, revenueListener)

            is FullscreenAdEvent.Click -> {
                logger.i("Ad clicked")
                listener?.onAdClicked(event.ad)
            }

            is FullscreenAdEvent.Hide -> {
                logger.i("Ad closed")
                // A close also ends a pending show confirmation.
                showConfirmation?.complete(true)
                isShowing = false
                showConfirmation = null
                // A shown fill is spent; its auction may fill again.
                releaseCurrent()
                listener?.onAdHidden(event.ad)
                runQueuedLoad()
            }

            is FullscreenAdEvent.Error -> {
                if (isShowing) {
                    showConfirmation?.complete(false)
                    onShowFailed(loadedAd, event.error)
                } else {
                    // An error before show leaves an ad that can no longer be shown; it is
                    // dropped, and isAdReady() reports false until the next load.
                    logger.w("Ad error before show: ${event.error.formattedMessage} \u2014 dropping ad")
                    releaseCurrent()
                }
            }
        }
    }

    // ─── Ownership ───

    // Stops observing the current ad and releases it through the loader that produced it.
    private fun releaseCurrent() {
        eventObserverJob?.cancel()
        eventObserverJob = null
        val loaded = currentAd ?: return
        currentAd = null
        adLoader.release(loaded)
    }

    /**
     * Hands an unshown, transferable fill to the coordinator for a later load(). Returns true if
     * the coordinator took it; currentAd is then cleared.
     */
    private fun depositLoadedFillIfEligible(): Boolean {
        val loaded = currentAd ?: return false
        val wrapper = loaded.wrapper
        if (currentImpressionFired || wrapper.didFireImpression) return false
        if (!wrapper.isTransferable || wrapper.isDestroyed) return false
        val telemetry = loaded.telemetry ?: return false
        val deposited = coordinator.depositUncommitted(
            FillEntry.Loaded(
                wrapper = wrapper,
                auctionContext = telemetry.auction,
                auctionPayload = telemetry.auctionPayload,
                bidPayload = wrapper.bidPayload,
                auctionId = telemetry.auction.auctionId,
                createdAt = timeProvider.elapsedRealtime(),
                ttlMs = fillTtlMs,
                originatingActivity = null,
            )
        )
        if (deposited) currentAd = null
        return deposited
    }

    // ─── Telemetry ───

    private fun metrics(): TelemetryMetricsCollector = TelemetryMetricsCollector.instance

    /**
     * Tracks MethodLoad with the latency since the first load() of this cycle; at most once per
     * cycle, since the start time is reset to 0 here.
     */
    private fun recordMethodLoad(telemetry: AdLoadTelemetry? = null, error: CloudXError? = null) {
        val startMs = loadStartTimeMs.getAndSet(0L)
        if (startMs <= 0L) return
        metrics().track(
            TelemetryMetric.MethodLoad(
                timeProvider.uptimeMillis() - startMs,
                telemetry?.auction,
                telemetry?.auctionPayload ?: "",
                error?.toTelemetryError(),
            )
        )
    }

    /**
     * Tracks MethodShow with the latency from show() to display (or to the failure).
     */
    private fun recordMethodShow(telemetry: AdLoadTelemetry?, error: CloudXError? = null) {
        val startMs = showStartTimeMs.getAndSet(0L)
        if (startMs <= 0L) return
        metrics().track(
            TelemetryMetric.MethodShow(
                timeProvider.uptimeMillis() - startMs,
                telemetry?.auction,
                telemetry?.auctionPayload ?: "",
                error?.toTelemetryError(),
            )
        )
    }

    companion object {
        /**
         * Time an adapter has to report the ad as displayed (or failed) after show().
         */
        const val SHOW_CONFIRMATION_TIMEOUT_MS = 30_000L

        /**
         * TTL of fills parked in the coordinator's store.
         */
        const val DEFAULT_FILL_TTL_MS = 240_000L
    }
}
