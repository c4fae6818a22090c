package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.CancellationException
import kotlin.jvm.Synchronized
import kotlin.jvm.Volatile
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * MRAID fullscreen ad: loads the creative into an [MraidWebView] and presents it via
 * [MraidAdActivity] once [show] is called.
 */
internal class MraidFullscreenAd internal constructor(
    private val context: Context,
    internal val adm: String,
    internal val mraidWebView: MraidWebView,
    private val closeButtonDelay: Duration,
    override val listener: FullscreenAd.Listener,
    private val rendererTelemetry: RendererTelemetry,
    private val isRewarded: Boolean,
    createMraidManager: (MraidManagerListener) -> MraidManager = { mraidListener ->
        MraidManager(
            context = context,
            webView = mraidWebView,
            externalLinkHandler = ExternalLinkHandlerImpl(context),
            listener = mraidListener,
            placementType = MraidPlacementType.INTERSTITIAL,
            rendererTelemetry = rendererTelemetry
        )
    },
    internal val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = mraidWebView::createViewabilityTracker,
    /** Seam: production shows an overlay via [MraidAdActivity]. */
    private val presenter: FullscreenPresenter = object : FullscreenPresenter {
        override suspend fun present(context: Context, view: MraidWebView, closeButtonDelay: Duration, onDismiss: () -> Unit) {
            MraidAdActivity.show(context, MraidPresentation(view, onDismiss, closeButtonDelay, isRewarded, rendererTelemetry))
        }
    },
    /** Seam: dismisses the current presentation. */
    private val dismissContainer: () -> Boolean = MraidAdActivity::dismissCurrent,
    /** Seam: foreground (resumed activity) signal for the timed reward gate. */
    internal val foregroundSignal: StateFlow<Boolean> = MraidAdActivity.presentationForeground,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) : FullscreenAd {

    // Render flow: loading -> presenting (show handed to presenter) -> visible (onShow; CTA timer)
    // -> terminal (onHide / onShowError). Terminal is reported exactly once.
    private enum class Phase { LOADING, PRESENTING, VISIBLE, ERRORED }

    private enum class PresentationTerminalEvent {
        DISMISSED,
        FAILED,
    }

    // All of the ad's coroutines run here, so destroy() cancelling its children stops in-flight
    // loading, impression collection and presentation.
    private val scope: CoroutineScope = ThreadUtils.createMainImmediateScope("MraidFullscreenAd")
    private val logger = CXLogger.forComponent("MraidFullscreenAd")
    // One watchdog per ad instance, driven by the load/show/impression lifecycle below.
    private val watchdog = MraidFullscreenWatchdog(
        scope = scope,
        closeButtonDelay = closeButtonDelay,
        rendererTelemetry = rendererTelemetry,
    )
    private val mraidManager: MraidManager
    private val visibilityTracker: ViewabilityTracker
    @Volatile
    private var phase: Phase = Phase.LOADING
    private var impressionJob: Job? = null
    // Set once the single onImpression has been fired.
    @Volatile
    private var impressionFired: Boolean = false
    @Volatile
    private var destroyed: Boolean = false
    // True once the ad actually became visible (or failed after that).
    private val wasShown: Boolean get() = phase == Phase.VISIBLE || phase == Phase.ERRORED
    // Guards the terminal callback contract: onShow, then exactly one terminal callback,
    // with no terminal callback after success and no double-delivery.
    private var terminalReported: Boolean = false

    // Reward is earned only once the ad is showing and closeButtonDelay of foreground time has
    // elapsed (or immediately for a non-positive delay). onComplete fires only when this is set
    // at dismissal.
    private var rewardEligible: Boolean = false

    // True once show() has been called.
    private val showCalled: Boolean get() = phase != Phase.LOADING

    // Bridges MraidManager's callbacks to the listener, the watchdog and the presenting activity.
    private fun createMraidManagerListener() = object : MraidManagerListener {
        override fun onMraidOpenUrl(url: String) {
            listener.onClick()
        }

        override fun onMraidClose() {
            // For rewarded ads the creative cannot close itself until markRewardEligible has run;
            // non-rewarded ads close at once.
            if (isRewarded && !rewardEligible) {
                // Before the reward time has elapsed the creative's close request is ignored.
                logger.d("MRAID close gated -- reward not yet eligible")
                return
            }
            dismissContainer()
        }

        override fun onMraidOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
            MraidAdActivity.setOrientationProperties(allowOrientationChange, forceOrientation)
        }

        override fun onMraidReady() {
            watchdog.onMraidReady(showCalled)
        }

        override fun onMraidContentError(mediaType: String, src: String, error: String) {
            // Intentionally ignored: a failed content element doesn't end the ad.
        }
    }

    init {
        // The manager is built before the tracker flows start, since their collectors forward
        // values to it.
        mraidManager = createMraidManager(createMraidManagerListener())
        val tracker = createVisibilityTracker(scope)
        tracker.isViewable.onEach { mraidManager.updateViewability(it) }.launchIn(scope)
        tracker.exposure.onEach { mraidManager.updateExposure(it) }.launchIn(scope)
        visibilityTracker = tracker

        // Tells the overlay activity once the creative is ready.
        mraidManager.isCreativeReady.onEach { ready ->
            if (ready) MraidAdActivity.markCreativeReady()
        }.launchIn(scope)
    }

    override fun load() {
        // The size check uses UTF-8 byte length, not character count; a non-ASCII character counts
        // as several bytes.
        val admBytes = adm.toByteArray(Charsets.UTF_8).size
        // A rejected creative fails the load before any WebView work or watchdog start.
        if (trackAdmSizeRejection(rendererTelemetry, admBytes)) {
            listener.onLoadError()
            return
        }

        mraidWebView.clickthroughEvent.onEach {
            listener.onClick()
        }.launchIn(scope)

        watchdog.onLoadStarted()

        scope.launch {
            // A null outcome is the timeout signal -- emit renderer_load_failed here because the
            // CXResult branches below never see a timeout.
            val result = withTimeoutOrNull(LOAD_TIMEOUT) {
                val adInfo = advertisingIdProvider.getAdvertisingId()
                mraidWebView.loadHtml(
                    html = adm,
                    advertisingId = adInfo.advertisingId,
                    isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled,
                )
            }
            // Only the timeout and failure branches notify the watchdog of a failed load.
            when (result) {
                null -> {
                    watchdog.onLoadFailed()
                    rendererTelemetry.track("renderer_load_failed", "loading_indicator_timeout")
                    listener.onLoadError()
                }
                is CXResult.Success -> {
                    rendererTelemetry.track(
                        metricName = "renderer_creative_size_bytes",
                        value = admBytes.toLong(),
                    )
                    // Load-success funnel stage.
                    rendererTelemetry.track("renderer_load_success")
                    listener.onLoad()
                    // Error observation starts only after a successful load, so initial load
                    // failures are reported once, by the branch below.
                    observePostLoadError()
                }
                is CXResult.Failure -> {
                    watchdog.onLoadFailed()
                    emitRendererFailure(
                        rendererTelemetry = rendererTelemetry,
                        error = result.error,
                        event = "renderer_load_failed",
                        reason = "initial_load_failure",
                    )
                    listener.onLoadError()
                }
            }
        }
    }

    /**
     * Observes a post-load unrecoverable error from the creative WebView and routes it through
     * the phase machine, delivering the terminal callback that fits the current phase.
     * Cancelled with [scope] in [destroy].
     */
    private fun observePostLoadError() = scope.launch {
        mraidWebView.hasUnrecoverableError.first { it }
        // A destroyed ad delivers nothing, even if the error arrives during teardown.
        if (destroyed) return@launch
        // The watchdog is stopped before any callback so it cannot report the same failure again.
        watchdog.destroy()
        impressionJob?.cancel() // no impression can follow terminal failure
        // Falls back to a generic WebView error when no specific load error was recorded.
        val error = mraidWebView.lastLoadError.value
            ?: RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError()
        emitRendererFailure(
            rendererTelemetry = rendererTelemetry,
            error = error,
            event = "renderer_render_failed",
            reason = "post_load_failure",
        )
        when (phase) {
            Phase.LOADING -> deliverTerminalOnce(listener::onLoadError)
            Phase.PRESENTING -> {
                deliverTerminalOnce(listener::onShowError)
                dismissContainer()
            }
            // A visible ad is marked errored and dismissed; if there was nothing to dismiss,
            // the hide is delivered here directly.
            Phase.VISIBLE -> {
                phase = Phase.ERRORED
                // dismissContainer returning true means an overlay was closed, and the
                // presentation coroutine then delivers onHide through
                // handlePresentationTerminalEvent.
                if (dismissContainer()) {
                    rendererTelemetry.track("renderer_fullscreen_crash_close")
                } else if (!terminalReported) {
                    terminalReported = true
                    listener.onHide()
                }
            }
            Phase.ERRORED -> Unit
        }
    }

    override fun show() {
        // Presentation only starts once; a repeated show() is dropped.
        if (phase != Phase.LOADING) return

        // The phase changes before the presenter is called so onAdVisible sees PRESENTING.
        phase = Phase.PRESENTING
        watchdog.onShowCalled()
        // Fires the one-shot impression once the tracker reports a qualified impression.
        impressionJob = scope.launch {
            // Only the first qualified impression is used, so onImpression fires at most once.
            visibilityTracker.qualifiedImpression.first()
            impressionFired = true
            mraidWebView.fireOmidImpression()
            watchdog.onImpression()
            listener.onImpression()
        }
        scope.launch {
            // A normal return from present means the overlay was dismissed, and any
            // non-cancellation throwable counts as a failed presentation.
            val presentationEvent = try {
                presenter.present(context, mraidWebView, closeButtonDelay) { onAdVisible() }
                PresentationTerminalEvent.DISMISSED
            } catch (e: CancellationException) {
                impressionJob?.cancel()
                throw e
            } catch (e: Throwable) {
                PresentationTerminalEvent.FAILED
            }
            // The presentation is over; stop waiting for an impression.
            impressionJob?.cancel()
            watchdog.onPresentationEnded()
            handlePresentationTerminalEvent(presentationEvent)
        }
    }

    // Called by the presenter once the overlay is visible; guarded so nothing is delivered
    // after destroy or a terminal callback.
    internal fun onAdVisible() {
        // Only the first visibility report while presenting moves the phase to VISIBLE; later or
        // stale reports are ignored.
        if (destroyed || terminalReported || phase != Phase.PRESENTING) return
        phase = Phase.VISIBLE
        // The watchdog is told whether the impression came before visibility.
        watchdog.onAdVisible(impressionFired = impressionFired)
        rendererTelemetry.track("renderer_render_success")
        listener.onShow()

        // listener.onShow may destroy the ad, so the reward timer is not started after that.
        if (destroyed) return
        if (closeButtonDelay.isPositive()) {
            scope.launch {
                // The loop subtracts only foreground spans from remaining. Example: with a 30s
                // delay, 10s in foreground then a trip to background leaves 20s, and the next
                // foreground stretch must last 20s without interruption to end the loop.
                var remaining = closeButtonDelay
                while (remaining.isPositive()) {
                    foregroundSignal.first { it } // wait for foreground
                    val mark = timeSource.markNow()
                    // The timeout is the remaining foreground time, so leaving the foreground
                    // before it elapses cuts this span short.
                    val visibleFor = withTimeoutOrNull(remaining) {
                        foregroundSignal.first { !it } // background pauses the clock
                    }
                    // A null result means the timeout ran out before the signal went to
                    // background, so the whole remaining time was spent in foreground.
                    if (visibleFor == null) break // timer elapsed while in foreground
                    // Reached only after a background switch, so the elapsed time since the mark
                    // is the foreground span just ended.
                    remaining -= mark.elapsedNow()
                }
                markRewardEligible()
            }
        } else {
            // A zero or negative delay makes the ad eligible as soon as it is visible.
            markRewardEligible()
        }
    }

    /** Time-based finish: records reward eligibility and, for rewarded ads, allows closing. */
    private fun markRewardEligible() {
        // Eligibility is never set after destroy or a terminal callback, so a late timer cannot
        // unlock closing.
        if (destroyed || terminalReported) return
        rewardEligible = true
        if (isRewarded) MraidAdActivity.markCloseAllowed()
    }

    private fun handlePresentationTerminalEvent(event: PresentationTerminalEvent) {
        if (destroyed || terminalReported) return
        terminalReported = true
        // An ad errored after becoming visible is always closed with onHide, whatever the
        // presentation event was.
        if (phase == Phase.ERRORED) {
            listener.onHide()
            return
        }
        // Only a VISIBLE -> DISMISSED cycle counts as a completed presentation; anything else is
        // a presentation failure.
        if (event != PresentationTerminalEvent.DISMISSED || phase != Phase.VISIBLE) {
            reportPresentationFailure(); return
        }

        // onComplete requires eligibility at the moment of dismissal; a timer still counting when
        // the overlay closes gives no reward.
        if (rewardEligible) {
            listener.onComplete()
        } else if (isRewarded) {
            // Closed before the reward time elapsed: the reward is forfeited.
            rendererTelemetry.track("fullscreen_reward_forfeit")
        }
        listener.onHide()
    }

    // A presentation-side failure is reported with the callback matching the current phase.
    private fun reportPresentationFailure() {
        rendererTelemetry.track(
            metricName = "renderer_render_failed",
            reason = "presentation_failure",
        )
        deliverPhaseFailure()
    }

    private fun deliverPhaseFailure() {
        when (phase) {
            Phase.LOADING -> listener.onLoadError()
            Phase.PRESENTING -> listener.onShowError()
            Phase.VISIBLE, Phase.ERRORED -> listener.onHide()
        }
    }

    private fun deliverTerminalOnce(block: () -> Unit) {
        if (terminalReported) return
        terminalReported = true
        block()
    }

    // Synchronized with the destroyed check so two concurrent calls cannot both run teardown.
    @Synchronized
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        // Destroyed after the ad became visible but before any impression fired.
        if (wasShown && !impressionFired) {
            rendererTelemetry.track("renderer_close_before_impression")
        }
        watchdog.destroy()

        // Cancel only the children, not [scope] itself -- [scope] must stay usable for the
        // teardown below.
        scope.coroutineContext.cancelChildren()

        // Tear down the tracker, the MRAID manager and the WebView on [scope].
        scope.launch {
            // The nested finally blocks make sure the WebView is destroyed even if the tracker or
            // manager cleanup throws.
            try {
                visibilityTracker.destroy()
            } finally {
                try {
                    mraidManager.cleanup()
                } finally {
                    mraidWebView.destroy()
                }
            }
        }.invokeOnCompletion {
            // Cancels [scope] itself once the teardown above has run.
            scope.cancel()
        }
    }

    private companion object {
        /** Upper bound for the whole load. */
        val LOAD_TIMEOUT = 10.toDuration(DurationUnit.SECONDS)
    }
}
