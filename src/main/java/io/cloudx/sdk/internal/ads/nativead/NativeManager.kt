package io.cloudx.sdk.internal.ads.nativead

import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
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
import io.cloudx.sdk.internal.nefta.processLifecycleEvents
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Owns the load/render/destroy lifecycle of a single native ad unit.
internal class NativeManager(
    internal val adUnitId: String,
    private val adLoader: CXAdLoader<NativeWrapper>,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
    private val cacheEnabledProvider: () -> Boolean = { false },
    private val fillTtlMs: Long = EXPIRATION_TIMEOUT_MS,
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    private val maxConcurrentLoads: Int = 0,
    internal val preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false, fillTtlMs),
) : CloudXDestroyable {

    internal val logger: CloudXLogger = CXLogger.forAdUnit("NativeManager", adUnitId)

    // Shared auction coordinator for this ad unit; receives impression and load signals.
    internal val coordinator = AdUnitCoordinators.forAdUnit(adUnitId)

    // Main-thread scope for all coroutines of this manager.
    private val scope: CoroutineScope = ThreadUtils.createMainScope("NativeManager")

    init {
        coordinator.setCacheEnabledProvider(cacheEnabledProvider)
    }

    // Publisher load slot held while a fresh auction is in flight.
    private var loadToken: AdUnitCoordinator.LoadToken? = null

    private var loadJob: Job? = null

    var nativeAdListener: CloudXNativeAdListener? = null

    var revenueListener: CloudXAdRevenueListener? = null

    // Currently loaded ad; cleared when it is detached or destroyed.
    internal var currentAd: LoadedAd<out NativeWrapper>? = null

    private var eventObserverJob: Job? = null

    // Set once the current fill has reported an impression; such a fill is not deposited for reuse.
    // Reset in observeEvents().
    internal var currentImpressionFired = false

    private var foregroundObserverJob: Job? = null

    // Expiration timer. expirationDeadlineElapsed is the elapsedRealtime() deadline (0 = not set).
    // The timer is paused at ON_STOP and resumed with the remaining time at ON_START.
    private var expirationJob: Job? = null
    private var expirationDeadlineElapsed: Long = 0L

    // Set by destroy(); load() is ignored afterwards.
    private var isDestroyed = false

    // Uptime at the first load() of the current cycle; consumed (reset to 0) by recordMethodLoad().
    private val loadStartTimeMs = AtomicLong(0L)

    /**
     * Starts loading a native ad and renders it into [adView] when one is given.
     * Results are delivered via [CloudXNativeAdListener].
     * A cached, non-stale ad is served again instead of starting a new auction.
     */
    fun load(adView: CloudXNativeAdView?) {
        if (isDestroyed) {
            logger.w("load() called after destroy()")
            return
        }
        // Only the first load() of a cycle sets the start time; recordMethodLoad() resets it.
        loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())
        if (loadJob?.isActive == true) {
            logger.w("Ad already loading")
            TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedInflight)
            return
        }
        // If an ad is already loaded: serve it again if still valid; otherwise discard it and reload.
        currentAd?.let { existingNativeAd ->
            if (!existingNativeAd.isStale()) {
                logger.w("Ad already loaded")
                TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadServedCached)
                if (adView != null) {
                    // A cached ad that fails to render is detached and destroyed, and no load job
                    // is tied to it, so no job is passed.
                    renderIntoView(existingNativeAd.wrapper, adView)?.let { failure ->
                        failRenderedLoad(failure, null)
                        return
                    }
                }
                recordMethodLoad(existingNativeAd.telemetry)
                // The cached callback is posted, so the listener runs after load() has returned,
                // not inside it.
                scope.launch {
                    nativeAdListener?.onNativeAdLoaded(adView, existingNativeAd.ad)
                }
                return
            }
            logger.i("Discarding stale loaded ad before reloading")
            // A stale ad is not served again, so every dedup entry is cleared and the next auction
            // may return the same fill.
            adLoader.clearAuctionDedup()
            destroyCurrent()
        }
        // Any publisher load slot still held from an earlier cycle is released before a preserved
        // fill or a new auction takes its place.
        loadToken?.finish()
        loadToken = null

        // Prefer a preserved, not yet shown fill for this ad unit over a new auction.
        val entry = coordinator.adoptUncommitted()
        if (entry != null) {
            // Only a NativeAdapterWrapper can be reused here. Any other preserved wrapper is
            // destroyed so it does not stay held without an owner.
            val adoptedWrapper = entry.wrapper as? NativeAdapterWrapper
            if (adoptedWrapper != null) {
                // The adopted auction is now shown by this manager, so only its dedup entry is
                // cleared.
                adLoader.clearAuctionDedup(entry.auctionId)
                destroyCurrent()
                val telemetry = AdLoadTelemetry(entry.auctionContext, entry.auctionPayload)
                val adoptedAd = adoptedWrapper.currentAdSnapshot
                val adoptedLoadedAd = LoadedAd(adoptedWrapper, adoptedAd, telemetry, AdOrigin.CLOUDX_AUCTION)
                currentAd = adoptedLoadedAd
                // The adopted fill has no load job, so a later adapter error has no loadJob to
                // reset.
                observeEvents(adoptedLoadedAd, null)
                startExpirationTimer(adoptedLoadedAd)
                observeForegroundState(adoptedLoadedAd)
                if (adView != null) {
                    renderIntoView(adoptedWrapper, adView)?.let { failure ->
                        failRenderedLoad(failure, null)
                        // The cycle is closed even on this path, so the next load() begins timing
                        // afresh.
                        loadStartTimeMs.set(0L)
                        return
                    }
                }
                recordMethodLoad(telemetry)
                fillSourceNotifier.notifyLoadSuccess(adUnitId, entry.auctionId, entry.source)
                logger.i("Adopted preserved fill (auction=${entry.auctionId})")
                scope.launch {
                    nativeAdListener?.onNativeAdLoaded(adView, adoptedAd)
                }
                return
            }
            logger.e("Adopted fill wrapper type mismatch for $adUnitId \u2014 destroying orphan")
            entry.wrapper.trackDestroyed("adopt_type_mismatch")
            entry.wrapper.destroy()
        }

        logger.i("Loading native ad")
        // Dedup entry of the previous auction, cleared once the new fill arrives.
        val previousAuctionId = adLoader.lastAuctionSnapshot.context?.auctionId
        // A null result means the per-ad-unit concurrency cap is reached. The load then fails at
        // once with LOAD_REJECTED_CONCURRENCY and no coroutine is started.
        val acquired = coordinator.tryBeginPublisherLoad(maxConcurrentLoads)
        if (acquired == null) {
            rejectLoadOverCap()
            return
        }
        loadToken = acquired
        loadJob = scope.launch {
            // The job is captured so that later failure paths clear loadJob only while it still
            // refers to this run. A newer load must never be reset by an older one.
            val job = coroutineContext[Job]
            try {
                when (val result = adLoader.load(loadStartTimeMs.get())) {
                    is CXResult.Success -> {
                        val loadedAd = result.value
                        // The previous auction's dedup entry is cleared only once a new fill has
                        // arrived. A failed load leaves it in place.
                        previousAuctionId?.let { adLoader.clearAuctionDedup(it) }
                        // The previous ad may be handed to the coordinator for reuse instead of
                        // being destroyed; see destroyCurrent().
                        destroyCurrent()
                        currentAd = loadedAd
                        observeEvents(loadedAd, job)
                        startExpirationTimer(loadedAd)
                        observeForegroundState(loadedAd)
                        val failure = adView?.let { renderIntoView(loadedAd.wrapper, it) }
                        if (failure != null) {
                            failRenderedLoad(failure, job)
                        } else {
                            // The coordinator is told about success only after rendering succeeds.
                            // A render failure goes through failRenderedLoad instead.
                            coordinator.onPublisherLoadSuccess()
                            recordMethodLoad(loadedAd.telemetry)
                            fillSourceNotifier.notifyLoadSuccess(
                                adUnitId,
                                loadedAd.telemetry?.auction?.auctionId ?: "",
                                "auction"
                            )
                            nativeAdListener?.onNativeAdLoaded(adView, loadedAd.ad)
                        }
                    }

                    is CXResult.Failure -> {
                        val error = result.error
                        logger.e("Native ad load failed: ${error.formattedMessage}", error.cause)
                        recordMethodLoad(error = error)
                        nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
                    }
                }
            } catch (e: CancellationException) {
                throw e // Preserve structured cancellation (scope.cancel() in destroy()).
            } catch (e: Exception) {
                // Safety net so an unexpected throw is reported as a load failure instead of crashing.
                logger.e("Unexpected error during native ad load", e)
                val cxError = e.toCloudXError()
                recordMethodLoad(error = cxError)
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, cxError)
            } finally {
                // The slot is released on every exit, including cancellation from destroy(), so
                // the per-unit cap does not leak.
                acquired.finish()
                if (loadToken === acquired) loadToken = null
            }
        }
    }

    private fun rejectLoadOverCap() {
        logger.w("Load rejected: per-ad-unit concurrent load cap reached ($maxConcurrentLoads)")
        TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedConcurrency)
        val cxError = CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError(
            "Concurrent ad load limit reached for ad unit $adUnitId."
        )
        recordMethodLoad(telemetry = null, error = cxError)
        nativeAdListener?.onNativeAdLoadFailed(adUnitId, cxError)
    }

    /**
     * Renders the loaded ad object into [adView].
     * Must be called on the main thread.
     * No-ops if the provided [ad] does not match the currently loaded ad.
     */
    fun render(
        adView: CloudXNativeAdView,
        ad: CloudXAd,
    ) {
        val loaded = currentAd
        if (loaded == null) {
            logger.e(
                CloudXErrorCode.AD_NOT_READY.toCloudXError("render() called but no ad is loaded").formattedMessage
            )
            return
        }
        // The ad is matched by unit, network and revenue, not by identity. A copy with equal
        // fields is therefore accepted.
        if (ad.adUnitId != loaded.ad.adUnitId ||
            ad.networkName != loaded.ad.networkName ||
            ad.revenue != loaded.ad.revenue
        ) {
            logger.e(
                CloudXErrorCode.AD_NOT_READY
                    .toCloudXError("render() called with a stale or mismatched ad object")
                    .formattedMessage
            )
            return
        }

        val nativeAd = loaded.wrapper.loadedNativeAd
        // A null native ad is not handled here. renderIntoView() then reports missing assets.
        if (nativeAd != null && nativeAd.isExpired) {
            val expiredError = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                "Native ad is expired and cannot be rendered"
            )
            logger.e(expiredError.formattedMessage)
            nativeAdListener?.onNativeAdExpired(loaded.ad)
            return
        }
        renderIntoView(loaded.wrapper, adView)?.let { failure ->
            logger.e(failure.error.formattedMessage)
            // A failed render() only clears the view when it still shows this ad. The ad stays
            // loaded and no listener is told.
            failure.nativeAd?.let { clearRenderedAssetsIfOwned(failure.adView, it) }
        }
    }

    fun destroyAd(ad: CloudXAd) {
        val loaded = currentAd ?: return
        if (loaded.ad.adUnitId == ad.adUnitId) {
            adLoader.clearAuctionDedup()
            destroyCurrent()
        }
    }

    /**
     * Releases all resources for this ad instance.
     * After this call the object must not be reused.
     */
    override fun destroy() {
        // This is set first, so a load() triggered by the teardown callbacks below is ignored.
        isDestroyed = true
        // Clear the dedup entry for the destroyed ad so a later load starts fresh.
        adLoader.clearAuctionDedup()
        destroyCurrent()
        nativeAdListener = null
        revenueListener = null
        loadToken?.finish()
        // Cancels every child coroutine, including the load and observer jobs.
        scope.cancel()
    }

    // Warns when the manager is collected without destroy() having been called.
    @Suppress("Deprecation", "deprecation")
    protected fun finalize() {
        if (!isDestroyed) {
            CXLogger.w(
                "NativeManager",
                "NativeManager for $adUnitId was garbage-collected without destroy() being called. " +
                    "Always call destroy() to release ad resources."
            )
        }
    }

    // ─── Private helpers ───

    // A loaded ad is stale when its native ad reports expiry or the expiration deadline has passed.
    private fun LoadedAd<out NativeWrapper>.isStale(): Boolean =
        wrapper.loadedNativeAd?.isExpired == true ||
            (expirationDeadlineElapsed > 0L && timeProvider.elapsedRealtime() >= expirationDeadlineElapsed)

    // Binds the native assets into the view and registers it for interaction.
    // Returns the failure, or null when rendering succeeded.
    private fun renderIntoView(
        wrapper: NativeWrapper,
        adView: CloudXNativeAdView,
    ): NativeRenderFailure? {
        val nativeAd = wrapper.loadedNativeAd ?: return NativeRenderFailure(
            error = CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS
                .toCloudXError("Cannot render: native ad assets not available"),
            adView = adView,
            nativeAd = null,
        )

        populateViewWithAssets(adView, nativeAd)
        val registeredInteraction = nativeAd.prepareForInteraction(
            buildClickableViews(adView),
            adView,
        )
        // A false return from prepareForInteraction counts as a render failure, even though the
        // assets are already in the view.
        return if (registeredInteraction) {
            null
        } else NativeRenderFailure(
            error = CloudXErrorCode.ADAPTER_INTERNAL_ERROR
                .toCloudXError("Cannot render: native ad failed to register for interaction"),
            adView = adView,
            nativeAd = nativeAd,
        )
    }

    private fun failRenderedLoad(failure: NativeRenderFailure, failingLoadJob: Job?) {
        logger.e(failure.error.formattedMessage)
        recordMethodLoad(telemetry = null, error = failure.error)

        // The creative never became visible, so the same auction may fill again.
        adLoader.clearAuctionDedup()

        // The wrapper is detached before the view is cleared and before it is destroyed, so no
        // observer can fire for it during teardown.
        val wrapper = detachCurrent()
        failure.nativeAd?.let { clearRenderedAssetsIfOwned(failure.adView, it) }
        wrapper?.destroy()

        // loadJob is cleared only if it is still the job that failed, so an "Ad already loading"
        // check cannot block the next load().
        if (failingLoadJob != null && loadJob === failingLoadJob) {
            loadJob = null
        }
        nativeAdListener?.onNativeAdLoadFailed(adUnitId, failure.error)
    }

    // Clears the view only if it still shows the failed native ad.
    private fun clearRenderedAssetsIfOwned(
        adView: CloudXNativeAdView,
        failedNativeAd: CloudXNativeAd,
    ) {
        // The check is by identity. If the view was reused by a newer ad, it is left untouched.
        if (adView.renderedNativeAd !== failedNativeAd) return
        adView.titleView?.text = null
        adView.bodyView?.text = null
        adView.advertiserView?.text = null
        (adView.callToActionView as? TextView)?.text = null
        adView.callToActionView?.visibility = View.GONE
        adView.iconView?.setImageDrawable(null)
        adView.iconView?.visibility = View.GONE
        adView.mediaContentViewGroup?.let { group ->
            group.removeAllViews()
            group.visibility = View.GONE
        }
        adView.optionsContentViewGroup?.let { group ->
            group.removeAllViews()
            group.visibility = View.GONE
        }
        adView.starRatingContentViewGroup?.let { group ->
            group.removeAllViews()
            group.visibility = View.GONE
        }
        adView.renderedNativeAd = null
    }

    // Populates [adView] sub-views with asset values from [nativeAd].
    private fun populateViewWithAssets(adView: CloudXNativeAdView, nativeAd: CloudXNativeAd) {
        // Missing text fields are set to empty, so a reused view does not keep the previous ad's
        // text.
        adView.titleView?.text = nativeAd.title ?: ""
        adView.bodyView?.text = nativeAd.body ?: ""
        adView.advertiserView?.text = nativeAd.advertiser ?: ""

        // Call-to-action text is only set when the view is a TextView.
        val ctaView = adView.callToActionView
        if (ctaView is TextView) {
            ctaView.text = nativeAd.callToAction ?: ""
        }
        // Visibility follows whether call-to-action text exists, even when the view is not a
        // TextView.
        adView.callToActionView?.visibility = if (nativeAd.callToAction != null) View.VISIBLE else View.GONE

        if (NativeImageAssetBinder.bind(adView.iconView, nativeAd.icon)) {
            adView.iconView?.visibility = View.VISIBLE
        } else adView.iconView?.visibility = View.GONE

        var didBindMediaView = false
        nativeAd.mediaView?.let { mediaView ->
            adView.mediaContentViewGroup?.let { mcv ->
                mcv.removeAllViews()
                (mediaView.parent as? ViewGroup)?.removeView(mediaView)
                mcv.addView(mediaView)
                mcv.visibility = View.VISIBLE
                didBindMediaView = true
            }
        }
        // With no media view, or no container for it, the container is emptied and hidden, so an
        // old creative's media does not remain.
        if (!didBindMediaView) {
            adView.mediaContentViewGroup?.let { mcv ->
                mcv.removeAllViews()
                mcv.visibility = View.GONE
            }
        }

        var didBindOptions = false
        nativeAd.optionsView?.let { optionsView ->
            adView.optionsContentViewGroup?.let { ocv ->
                ocv.removeAllViews()
                (optionsView.parent as? ViewGroup)?.removeView(optionsView)
                ocv.addView(optionsView)
                ocv.visibility = View.VISIBLE
                didBindOptions = true
            }
        }
        if (!didBindOptions) {
            adView.optionsContentViewGroup?.let { ocv ->
                ocv.removeAllViews()
                ocv.visibility = View.GONE
            }
        }

        val starRating = nativeAd.starRating
        // The negated comparison also hides a NaN rating, because NaN >= 3.0 is false. For
        // example, 2.9 is hidden and 3.0 is shown.
        if (starRating == null || !(starRating >= MIN_VISIBLE_STAR_RATING)) {
            // Clear the container so a reused view does not keep a stale rating across fills.
            adView.starRatingContentViewGroup?.let { starContainer ->
                starContainer.removeAllViews()
                starContainer.visibility = View.GONE
            }
            // The rendered ad is recorded on this path too, so clearRenderedAssetsIfOwned() can
            // still match it.
            adView.renderedNativeAd = nativeAd
            return
        }

        adView.starRatingContentViewGroup?.let { starContainer ->
            starContainer.removeAllViews()
            val ratingBar = RatingBar(
                starContainer.context, null,
                android.R.attr.ratingBarStyleSmall
            ).apply {
                numStars = 5
                // The rating is shown as is, with no clamping to the 5 stars. For example, 4.5
                // shows four and a half stars.
                rating = starRating.toFloat()
                setIsIndicator(true)
            }
            starContainer.addView(ratingBar)
            starContainer.visibility = View.VISIBLE
        }

        adView.renderedNativeAd = nativeAd
    }

    /** Returns the views registered as clickable for the native ad. */
    private fun buildClickableViews(adView: CloudXNativeAdView): List<View> = listOfNotNull(
        adView.callToActionView,
        adView.titleView,
        adView.bodyView,
        adView.iconView,
        adView.mediaContentViewGroup,
        adView.advertiserView,
    )

    // ─── Telemetry ───

    /**
     * Tracks the MethodLoad metric with the latency since the first load() of this cycle.
     * Fires at most once per cycle, since the start time is reset to 0 here.
     */
    private fun recordMethodLoad(telemetry: AdLoadTelemetry? = null, error: CloudXError? = null) {
        // getAndSet makes the metric fire at most once per cycle. Later calls see 0 and return
        // early.
        val startMs = loadStartTimeMs.getAndSet(0L)
        if (startMs <= 0L) return
        // For example, a start at 10,000 ms of uptime and completion at 10,850 ms give a latency
        // of 850 ms.
        val latencyMs = timeProvider.uptimeMillis() - startMs
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.MethodLoad(
                latencyMs,
                telemetry?.auction,
                telemetry?.auctionPayload ?: "",
                error?.toTelemetryError()
            )
        )
    }

    // ─── Event observation ───

    // Collects wrapper events and forwards them to the listeners. Collectors run as children of
    // eventObserverJob, which is cancelled before a new wrapper is observed or on detach.
    private fun observeEvents(loadedAd: LoadedAd<out NativeWrapper>, operationJob: Job?) {
        val wrapper = loadedAd.wrapper
        // The previous collectors are cancelled before reset, so events from an older wrapper
        // cannot mark the new fill as shown.
        eventObserverJob?.cancel()
        // A new fill has not reported an impression yet.
        currentImpressionFired = false
        eventObserverJob = scope.launch {
            launch {
                wrapper.event.collect { event ->
                    when (event) {
                        is NativeWrapperEvent.Impression -> {
                            logger.i("Native ad impression")
                            // Once this is set, the fill is never handed to the coordinator for
                            // reuse.
                            currentImpressionFired = true
                            // Notify the coordinator before dispatching revenue.
                            coordinator.onImpression(event.ad.networkName, preloadConfig)
                            AdRevenueDispatcher.dispatch(event.ad, revenueListener)
                        }

                        is NativeWrapperEvent.Click -> {
                            logger.i("Native ad clicked")
                            nativeAdListener?.onNativeAdClicked(event.ad)
                        }

                        is NativeWrapperEvent.Closed -> {
                            logger.i("Native ad closed via AdChoices opt-out")
                            nativeAdListener?.onNativeAdClosed(event.ad)
                        }

                        is NativeWrapperEvent.Expired -> {
                            logger.i("Native ad expired")
                            nativeAdListener?.onNativeAdExpired(event.ad)
                        }

                        is NativeWrapperEvent.Error -> {
                            // Logged only; no listener callback.
                            logger.w("Native ad error: ${event.error.formattedMessage}")
                        }

                        // Load completion is reported from load(), not from the event stream.
                        is NativeWrapperEvent.NativeAdLoaded -> Unit
                    }
                }
            }
            launch {
                // An adapter error after load destroys the ad and reports a load failure.
                wrapper.lastErrorEvent.first { it != null }?.let { error ->
                    val current = currentAd
                    // Errors from a wrapper that has already been replaced or detached are
                    // ignored.
                    if (current?.wrapper === wrapper) {
                        logger.e("Post-load adapter error: ${error.formattedMessage} \u2014 destroying native ad")
                        // The failed ad was not delivered, so its auction may fill again.
                        adLoader.clearAuctionDedup()
                        // Destroy before onNativeAdLoadFailed so no events follow the failure callback.
                        val w = detachCurrent()
                        w?.destroy()
                        // loadJob is reset only when this error belongs to the ad from that same
                        // load run.
                        if (operationJob != null && loadJob === operationJob) {
                            loadJob = null
                        }
                        nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
                    }
                }
            }
        }
    }

    // Fires onNativeAdExpired after EXPIRATION_TIMEOUT_MS if the ad is still current.
    // Cancels any previous expiration timer.
    private fun startExpirationTimer(loadedAd: LoadedAd<out NativeWrapper>) {
        expirationJob?.cancel()
        // Stored so the timer can be resumed with the remaining time after backgrounding.
        expirationDeadlineElapsed = timeProvider.elapsedRealtime() + EXPIRATION_TIMEOUT_MS
        expirationJob = scope.launch {
            delay(EXPIRATION_TIMEOUT_MS)
            // The timer fires only if the same wrapper is still current. An ad replaced in the
            // meantime gets no expiry callback.
            val sameWrapper = currentAd?.wrapper === loadedAd.wrapper
            if (sameWrapper) {
                logger.i("Native ad expired after ${EXPIRATION_TIMEOUT_MS / 1000}s")
                nativeAdListener?.onNativeAdExpired(loadedAd.ad)
            }
        }
    }

    // Pauses the expiration timer when the app is backgrounded (ON_STOP).
    // expirationDeadlineElapsed stays set so the remaining time can be computed on resume.
    private fun pauseExpirationTimer() {
        // This skips when the timer has no active job, for example when it already fired or was
        // never started.
        if (expirationJob?.isActive != true) {
            return
        }
        expirationJob?.cancel()
        expirationJob = null
        logger.d("Expiration timer paused (app backgrounded)")
    }

    // Resumes the expiration timer when the app returns to the foreground (ON_START).
    // If the deadline passed while backgrounded, onNativeAdExpired fires immediately.
    private fun resumeExpirationTimer(loadedAd: LoadedAd<out NativeWrapper>) {
        // For example, a deadline of 3,605,000 ms checked at 3,005,000 ms leaves 600,000 ms,
        // logged as 600s remaining.
        val remainingMs = expirationDeadlineElapsed - timeProvider.elapsedRealtime()
        // A deadline that passed in the background reports expiry once, at once, and starts no new
        // timer.
        if (remainingMs <= 0) {
            logger.i("Native ad expired while backgrounded")
            nativeAdListener?.onNativeAdExpired(loadedAd.ad)
            return
        }
        expirationJob = scope.launch {
            delay(remainingMs)
            val sameWrapper = currentAd?.wrapper === loadedAd.wrapper
            if (sameWrapper) {
                logger.i("Native ad expired after ${EXPIRATION_TIMEOUT_MS / 1000}s")
                nativeAdListener?.onNativeAdExpired(loadedAd.ad)
            }
        }
        logger.d("Expiration timer resumed \u2014 ${remainingMs / 1000}s remaining")
    }

    // Pauses and resumes the expiration timer as the app moves between background and foreground.
    private fun observeForegroundState(loadedAd: LoadedAd<out NativeWrapper>) {
        foregroundObserverJob?.cancel()
        foregroundObserverJob = scope.launch {
            appLifecycleEvents.collect { event ->
                // Only act for the currently loaded wrapper.
                if (currentAd?.wrapper !== loadedAd.wrapper) return@collect
                when (event) {
                    Lifecycle.Event.ON_STOP -> pauseExpirationTimer()
                    // The timer resumes only after a pause. A null job with the deadline still set
                    // means the ad is attached and its timer was stopped.
                    Lifecycle.Event.ON_START -> if (expirationJob == null && expirationDeadlineElapsed > 0) {
                        resumeExpirationTimer(loadedAd)
                    }

                    else -> Unit
                }
            }
        }
    }

    // Detaches the wrapper from the manager WITHOUT destroying it.
    // Cancels all observer jobs first so no listener fires on the detached wrapper.
    // Returns the wrapper so the caller can destroy it; afterwards currentAd is null.
    internal fun detachCurrent(): NativeWrapper? {
        eventObserverJob?.cancel()
        eventObserverJob = null
        expirationJob?.cancel()
        expirationJob = null
        foregroundObserverJob?.cancel()
        foregroundObserverJob = null
        // Resetting the deadline to 0 makes isStale() depend only on the native ad, and stops any
        // ON_START from resuming the timer.
        expirationDeadlineElapsed = 0
        val wrapper = currentAd?.wrapper
        currentAd = null
        return wrapper
    }

    // Hands an unshown, still valid, transferable fill to the coordinator for a later load().
    // Returns true if the coordinator took it; currentAd is then cleared.
    private fun depositLoadedFillIfEligible(): Boolean {
        val loadedAd = currentAd ?: return false
        val wrapper = loadedAd.wrapper

        // A fill that has been shown, has expired or cannot be transferred is never deposited. The
        // caller then destroys it.
        if (currentImpressionFired) return false
        if (loadedAd.isStale()) return false
        if (!wrapper.isTransferable || wrapper.isDestroyed) return false

        // Without auction telemetry no entry can be built, so the fill is destroyed instead.
        val telemetry = loadedAd.telemetry ?: return false
        val auction = telemetry.auction
        // The entry is stamped with the current elapsedRealtime() and fillTtlMs, so the
        // coordinator can age it.
        val entry = FillEntry.Loaded(
            wrapper,
            auction,
            telemetry.auctionPayload,
            wrapper.bidPayload,
            auction.auctionId,
            timeProvider.elapsedRealtime(),
            fillTtlMs,
            null,
        )
        // currentAd is cleared only when the coordinator accepts the fill. The coordinator now
        // owns the wrapper, and this manager must not destroy it.
        return if (coordinator.depositUncommitted(entry)) {
            currentAd = null
            true
        } else false
    }

    private fun destroyCurrent() {
        // After a deposit, currentAd is already null, so detachCurrent() only cancels the
        // observers and returns null.
        if (!depositLoadedFillIfEligible()) {
            // Not deposited: detach and destroy the wrapper.
            detachCurrent()?.destroy()
            return
        }
        // Deposited: only stop observing it.
        detachCurrent()
    }

    companion object {
        /**
         * 3,600,000 ms is one hour. The expiration timer always uses this value, not fillTtlMs.
         */
        const val EXPIRATION_TIMEOUT_MS = 3_600_000L
        private const val MIN_VISIBLE_STAR_RATING = 3.0
    }

    private data class NativeRenderFailure(
        val error: CloudXError,
        val adView: CloudXNativeAdView,
        val nativeAd: CloudXNativeAd?,
    )
}
