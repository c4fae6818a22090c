/*
 * Loads an inline VAST video ad into a banner slot and runs it until destroy. load() rejects
 * oversized or empty adm and WebViews without the bridge, then runs loadPipeline on a main-thread
 * scope under a 30 s timeout. On success, onLoaded hands the built container to the listener and
 * starts three watchers: exposure drives play, pause and resume; the impression gate fires the
 * impression; and a WebView error ends the ad. Playback callbacks from the coordinator feed the
 * impression gate and cancel or re-arm a PlaybackWatchdog. destroy cancels the running work, then
 * tears down the trackers, OMID, the views and the media lease.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.MAX_ADM_SIZE_BYTES
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaDownloader
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaLease
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sizes the mute button and its edge margin so both fit the slot; for example, a 320x50 slot at
 * density 2 gives a 50 px button (96 capped at 50) and a 0 margin, while a 300x250 slot gives 96
 * px and 8 px.
 */
internal fun calculateMuteControlLayout(
    containerWidthPx: Int,
    containerHeightPx: Int,
    density: Float,
): MuteControlLayout {
    // The 48 dp button is capped at the shorter container side and floored at 0, so a zero or
    // negative size never gives a negative button.
    val buttonSizePx = (48 * density).toInt()
        .coerceAtMost(minOf(containerWidthPx, containerHeightPx))
        .coerceAtLeast(0)
    // The 4 dp margin is capped at half of the room left beside the button, so the button plus
    // both margins never exceed the shorter side.
    val edgeMarginPx = (4 * density).toInt()
        .coerceAtMost(((minOf(containerWidthPx, containerHeightPx) - buttonSizePx) / 2).coerceAtLeast(0))
    return MuteControlLayout(buttonSizePx = buttonSizePx, edgeMarginPx = edgeMarginPx)
}

/**
 * Inline (banner / MREC) VAST video adapter.
 *
 * Load resolves the wrapper chain, selects a media file for the slot, downloads and leases it,
 * registers the player bridge and loads the video harness in [vastWebView]; the loaded view is a
 * container with the player, a tap overlay (click-through) and, when [muteEnabled], a mute
 * control. Playback runs only while the banner is at least half on screen, and the impression
 * fires once the [impressionGate] qualifies. A failure after the load is reported once through
 * [failAfterLoad].
 */
internal class VastBidBanner(
    private val context: Context,
    private val adm: String,
    private val vastWebView: VastWebView,
    playerConfig: PlayerConfig?,
    omidCreativeInfo: OmidCreativeInfo,
    private val adapterListener: CloudXAdViewAdapterListener,
    internal val rendererTelemetry: RendererTelemetry,
    private val slotWidthPx: Int,
    private val slotHeightPx: Int,
    private val omidEnabled: Boolean = true,
    private val muteEnabled: Boolean = true,
    private val timeProviderService: TimeProviderService = TimeProviderService(),
    private val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandlerImpl(context),
    private val resolver: VastWrapperResolver = VastWrapperResolver(
        parser = VastParser(),
        httpClient = CloudXHttpClient.instance(context),
    ),
    private val mediaCache: VastMediaCache = VastMediaCache.forContext(context),
    private val downloader: VastMediaDownloader =
        VastMediaDownloader(cache = mediaCache, client = CloudXHttpClient.instance(context)),
    createEventTracker: (CoroutineScope) -> VastEventTracker = { trackerScope ->
        VastEventTracker(
            httpClient = CloudXHttpClient.instance(context),
            scope = trackerScope,
            telemetry = rendererTelemetry,
        )
    },
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = VastViewabilityTrackerFactory(vastWebView),
    private val createOmidSession: (List<VastVerification>) -> OmidAdSession? = { verifications ->
        OmidSessionFactory.videoSession(
            webView = vastWebView,
            verifications = verifications,
            creativeInfo = omidCreativeInfo,
            omidManager = OmidManager.instance(context),
            telemetry = rendererTelemetry,
        )
    },
    private val ioDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
) : CloudXAdViewAdapter() {

    private val logger = CXLogger.forComponent(TAG)
    // Every coroutine of this banner runs here; destroy cancels its children first and cancels the
    // scope itself only after teardown ends.
    private val scope = ThreadUtils.createMainImmediateScope(TAG)

    // Starts muted unless the player config explicitly turns that off; a missing config or value
    // counts as muted.
    private val mutedByDefault: Boolean = playerConfig?.mutedByDefault ?: true

    // Both trackers are bound to the banner scope, so they stop when that scope is cancelled.
    private val eventTracker = createEventTracker(scope)
    private val visibilityTracker = createVisibilityTracker(scope)

    /** Decides when the viewable impression qualifies (visibility dwell plus playback progress). */
    internal val impressionGate = VastViewableImpressionGate(VastFullscreenAd.VIEWABLE_IMPRESSION_DWELL)

    // Set once by destroy; callbacks, coroutines and the watchdog check it so that late work after
    // teardown is dropped.
    @Volatile
    internal var destroyed = false
        private set

    /** True once playback completed or failed; nothing is played after that. */
    @Volatile
    internal var playbackTerminal = false
        private set

    /** Lease on the cached media file, held from the download until [destroy]. */
    @Volatile
    internal var mediaLease: VastMediaLease? = null
        private set

    // Set right after wrapper resolution; the click-through and the error beacons read it, so both
    // do nothing while it is null.
    private var resolvedAd: VastResolvedAd? = null
    // URL of the selected media file, passed along with every error beacon fired after selection.
    private var assetUri: String? = null
    // Created in loadPipeline; until then the watchdog cannot be armed and impression and click
    // trackings are not fired.
    private var coordinator: VastPlaybackCoordinator? = null
    // Non-null only when OMID is enabled and the factory returned a session.
    private var omidSession: OmidAdSession? = null
    // Kept so that destroy can detach the WebView and the overlays from the root layout.
    private var container: VastInlineBannerContainer? = null

    // Becomes true once a load result (success or error) has reached the listener; if it is still
    // false at destroy, a leak metric is recorded.
    private var terminalDelivered = false
    // Keeps visibility changes from starting playback before onLoaded has handed the view over.
    private var loaded = false
    // Ensures that failAfterLoad reports at most one error to the listener.
    private var failureReported = false
    // Tells the first visible moment, which starts the video, apart from later ones, which resume
    // it.
    private var playbackStarted = false
    // Last visibility that was applied; repeated values are ignored so the player is not paused or
    // started twice.
    private var visible = false
    // At most one watchdog runs at a time; each arm cancels the previous one.
    private var watchdogJob: Job? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // The size is counted in UTF-8 bytes, not characters, so one non-ASCII character can count
        // as two or more.
        val admSize = adm.toByteArray(Charsets.UTF_8).size
        // A rejected adm fails at once without network work; a size of 0 picks the empty message,
        // and any other rejection picks the too-large message.
        if (trackAdmSizeRejection(rendererTelemetry, admSize)) {
            deliverLoadError(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                    if (admSize == 0) "VAST banner adm is empty." else "VAST banner adm exceeds $MAX_ADM_SIZE_BYTES bytes.",
                ),
            )
            return
        }
        // Without bridge support the player could not report its events, so the load fails before
        // anything is downloaded.
        if (!vastWebView.isBridgeSupported()) {
            rendererTelemetry.track(LOAD_FAILED_METRIC, REASON_BRIDGE_UNSUPPORTED)
            deliverLoadError(RendererError.BridgeUnsupported(VastWebView.TAG).toCloudXError())
            return
        }

        scope.launch {
            // withTimeoutOrNull yields null only on timeout, which is reported apart from a
            // Failure that the pipeline returns.
            when (val outcome = withTimeoutOrNull(LOAD_TIMEOUT) { LoadResultProvider(this@VastBidBanner)() }) {
                null -> {
                    rendererTelemetry.track(LOAD_FAILED_METRIC, REASON_LOAD_TIMEOUT)
                    deliverLoadError(CloudXErrorCode.ADAPTER_LOAD_TIMEOUT.toCloudXError())
                }
                is CXResult.Failure -> {
                    // Errors that map to a VAST error code are tracked under the VAST domain with
                    // that code; all other errors go through the generic renderer failure path.
                    when (val code = outcome.error.toVastErrorCode()) {
                        null -> emitRendererFailure(rendererTelemetry, outcome.error, LOAD_FAILED_METRIC, REASON_INITIAL_FAILURE)
                        else -> rendererTelemetry.track(
                            LOAD_FAILED_METRIC,
                            REASON_INITIAL_FAILURE,
                            VastFullscreenAd.VAST_ERROR_DOMAIN,
                            code,
                        )
                    }
                    // Dropped if the banner was destroyed in the meantime.
                    deliverLoadError(outcome.error)
                }
                is CXResult.Success -> onLoaded(admSize)
            }
        }
    }

    /**
     * Resolve → select media → download → lease → register bridge → load the harness HTML. Media
     * failures fire the VAST error beacon before returning.
     */
    internal suspend fun loadPipeline(): CXResult<Unit> {
        // A resolution failure returns without a beacon, because no error URLs are known yet.
        val parsed = when (val resolved = resolver.resolve(adm)) {
            is CXResult.Failure -> return resolved
            is CXResult.Success -> resolved.value
        }
        // Must be assigned before any fireErrorBeacon below, which reads the error URLs from it.
        resolvedAd = parsed

        // Media is chosen for the slot's pixel size rather than the screen size, with a bitrate
        // target taken from the connection type.
        val selected = VastMediaFileSelector.select(
            mediaFiles = parsed.ad.linear.mediaFiles,
            screenWidthPx = slotWidthPx,
            screenHeightPx = slotHeightPx,
            targetBitrateKbps = withContext(ioDispatcher) {
                // The connection lookup runs on the IO dispatcher; a null connection info passes a
                // null type to bitrateForConnection.
                VastMediaFileSelector.bitrateForConnection(ConnectionInfoProvider.instance(context).getConnectionInfo()?.type)
            },
        )
        // No selectable file ends the load with a media-unsupported beacon and failure.
        if (selected == null) {
            fireErrorBeacon(VastErrorCode.MEDIA_FILE_UNSUPPORTED)
            return vastFailure(VastErrorCode.MEDIA_FILE_UNSUPPORTED, "No media file with a usable URL.")
        }
        // Recorded before the download so that a download failure beacon already carries the asset
        // URL.
        assetUri = selected.url

        // A download failure fires its own mapped VAST code, or UNDEFINED when it has none, and
        // returns the original failure.
        val cacheFile = when (val download = downloader.download(selected)) {
            is CXResult.Failure -> {
                fireErrorBeacon(download.error.toVastErrorCode() ?: VastErrorCode.UNDEFINED)
                return download
            }
            is CXResult.Success -> download.value
        }
        // Not cancellable, so an acquired lease is always recorded for release in destroy().
        val lease = withContext(NonCancellable + ioDispatcher) {
            // The lease is stored inside the non-cancellable block, so a cancellation right after
            // acquire cannot lose it.
            mediaCache.acquire(cacheFile).also { mediaLease = it }
        }
        // A null lease means the downloaded file could not be acquired, which is reported as a
        // display error.
        if (lease == null) {
            fireErrorBeacon(VastErrorCode.MEDIA_FILE_DISPLAY_ERROR)
            return vastFailure(VastErrorCode.MEDIA_FILE_DISPLAY_ERROR, "Downloaded VAST media is no longer available.")
        }

        // Stored so that the listener callbacks and the watchdog can read its duration and
        // position.
        val playback = VastPlaybackCoordinator(
            vastAd = parsed.ad,
            assetUri = selected.url,
            initialMuted = mutedByDefault,
            eventTracker = eventTracker,
            rendererTelemetry = rendererTelemetry,
            listener = createCoordinatorListener(),
            isFullscreen = false,
        ).also { coordinator = it }
        // A failed bridge registration returns a bridge-unsupported failure without firing a
        // beacon.
        if (!vastWebView.registerBridge(VastBridge(handler = playback, rendererTelemetry = rendererTelemetry))) {
            return RendererError.BridgeUnsupported(VastWebView.TAG).toCloudXError().toFailure()
        }

        // The harness plays the leased local cache file through mediaUrlFor, not the remote media
        // URL.
        val result = vastWebView.loadVideoHtml(
            VastVideoHtml.build(
                context = context,
                videoUrl = VastWebView.mediaUrlFor(cacheFile),
                mutedByDefault = mutedByDefault,
            ),
        )
        if (result is CXResult.Failure) {
            fireErrorBeacon(VastErrorCode.MEDIA_FILE_DISPLAY_ERROR)
            return result
        }
        // The OMID session is created only after the harness loaded, and it is attached to the
        // coordinator so that playback events reach it.
        if (omidEnabled) {
            omidSession = createOmidSession(parsed.ad.verifications)?.also { session ->
                playback.omidSession = session
                session.markLoaded(false, 0f)
            }
        }
        // Reaching this line means the harness load succeeded.
        return result
    }

    private fun onLoaded(admSize: Int) {
        // The load coroutine can finish after destroy, and then nothing is shown or reported.
        if (destroyed) return
        // The container is built before onAdLoaded so that the listener receives the full view
        // with its overlays.
        val view = buildContainer()
        rendererTelemetry.track(CREATIVE_SIZE_METRIC, value = admSize.toLong())
        rendererTelemetry.track(LOAD_SUCCESS_METRIC)
        loaded = true
        // Marks a load result as delivered, so destroy records no leak metric.
        terminalDelivered = true
        adapterListener.onAdLoaded(view.view)
        // The WebView is made visible only after the view has been handed to the listener.
        vastWebView.visibility = View.VISIBLE

        scope.launch {
            // Maps exposure to at-least-half-visible and feeds each value to playback control and
            // the impression gate.
            ExposureMapFlow(visibilityTracker.exposure).collect(VisibilityCollector(this@VastBidBanner))
        }
        scope.launch {
            // Suspends until the impression gate emits its first qualified value; the impression
            // callbacks below run at most once.
            impressionGate.qualified.first()
            // Covers a destroy that happens after the gate emits but before the impression work
            // runs.
            if (destroyed) return@launch
            coordinator?.fireImpression()
            omidSession?.fireImpression()
            adapterListener.onAdDisplayed()
            adapterListener.onAdImpression()
        }
        scope.launch {
            // Waits for the first true unrecoverable-error value from the WebView.
            vastWebView.hasUnrecoverableError.first { it }
            if (destroyed) return@launch
            // Uses the WebView's last recorded load error when there is one, and a generic
            // unrecoverable-error otherwise.
            val cause = vastWebView.lastLoadError.value
                ?: RendererError.UnrecoverableWebViewError(VastWebView.TAG).toCloudXError()
            emitRendererFailure(rendererTelemetry, cause, RENDER_FAILED_METRIC, REASON_POST_LOAD_FAILURE)
            fireDisplayErrorBeacon()
            failAfterLoad(cause.message)
        }
    }

    /** The player, a tap overlay for the click-through and the mute control, sized to the slot. */
    private fun buildContainer(): VastInlineBannerContainer {
        val root = FrameLayout(context)
        (vastWebView.parent as? ViewGroup)?.removeView(vastWebView)
        root.addView(vastWebView, FrameLayout.LayoutParams(MATCH, MATCH))

        // The overlay covers the whole player to catch taps, and it is GONE when the ad has no
        // click-through URL.
        val tapOverlay = View(context).apply {
            setOnClickListener { openClickThrough() }
            visibility = if (resolvedAd?.ad?.linear?.clickThroughUrl != null) View.VISIBLE else View.GONE
        }
        root.addView(tapOverlay, FrameLayout.LayoutParams(MATCH, MATCH))

        // Each toggle of the mute control is sent straight to the video in the WebView.
        val muteControl = MuteControlView(context, mutedByDefault) { muted -> vastWebView.setVideoMuted(muted) }
        // The layout uses the slot size in pixels, so the control fits the slot rather than the
        // screen.
        val layout = calculateMuteControlLayout(slotWidthPx, slotHeightPx, context.resources.displayMetrics.density)
        root.addView(
            muteControl,
            FrameLayout.LayoutParams(layout.buttonSizePx, layout.buttonSizePx, Gravity.BOTTOM or Gravity.END).apply {
                setMargins(layout.edgeMarginPx, layout.edgeMarginPx, layout.edgeMarginPx, layout.edgeMarginPx)
            },
        )
        // The control is always added but hidden when mute is disabled, so the view tree has the
        // same shape either way.
        muteControl.visibility = if (muteEnabled) View.VISIBLE else View.GONE

        // The overlay and the mute control are registered as friendly obstructions, so OMID does
        // not count them as covering the video.
        omidSession?.let { session ->
            session.addFriendlyObstruction(tapOverlay, FriendlyObstructionPurpose.OTHER, "SDK video tap surface")
            session.addFriendlyObstruction(muteControl, FriendlyObstructionPurpose.VIDEO_CONTROLS, "SDK mute control")
        }
        // Stored so that destroy can remove these children later.
        return VastInlineBannerContainer(root, tapOverlay, muteControl).also { container = it }
    }

    /** Plays while at least half of the banner is on screen, pauses otherwise. */
    internal fun updatePlaybackVisibility(isVisible: Boolean) {
        // Ignores calls before load, after destroy or terminal playback, and repeated values.
        if (destroyed || !loaded || playbackTerminal || visible == isVisible) return
        visible = isVisible
        if (!isVisible) {
            vastWebView.pauseVideo()
            return
        }
        // The first visible moment starts the video; every later one resumes it.
        if (playbackStarted) {
            vastWebView.resumeVideo()
        } else {
            playbackStarted = true
            vastWebView.startVideo()
        }
        // Each start or resume arms a fresh deadline from the current position; pausing does not
        // arm one.
        armWatchdog()
    }

    /** Ends a stalled playback: the deadline is the remaining media time plus slack. */
    private fun armWatchdog() {
        watchdogJob?.cancel()
        val playback = coordinator ?: return
        // For example, a 30 s duration at position 12 s gives 18 + 5 = 23 s; a position past the
        // end gives only the 5 s slack, and an unknown (non-positive) duration gives 60 s.
        val remaining = if (playback.duration.isPositive()) {
            (playback.duration - playback.position).coerceAtLeast(Duration.ZERO) + PLAYBACK_STALL_SLACK
        } else {
            PLAYBACK_STALL_FALLBACK
        }
        // Runs on the banner scope, so destroy cancels it together with the other child
        // coroutines.
        watchdogJob = scope.launch { PlaybackWatchdog(remaining, this@VastBidBanner)() }
    }

    private fun createCoordinatorListener() = object : VastPlaybackCoordinator.Listener {
        override fun onPlaybackStarted() {
            // Render success is tracked when the player reports the start, not when startVideo is
            // called.
            rendererTelemetry.track(RENDER_SUCCESS_METRIC)
        }

        override fun onPlaybackResumed() {
            // Re-arms only while visible, so a resume offscreen never starts a deadline.
            if (visible) armWatchdog()
        }

        override fun onPlaybackPaused() {
            // A paused video is not a stall, so the deadline is dropped until playback resumes.
            watchdogJob?.cancel()
        }

        override fun onPlaybackPositionChanged(position: Duration, duration: Duration) {
            // Playback position feeds the progress part of the impression gate.
            impressionGate.onPlaybackProgress(position)
        }

        override fun onPlaybackCompleted() {
            if (destroyed) return
            // Completion is passed to the gate with the full duration (ZERO if the coordinator is
            // missing) before playback is marked terminal.
            impressionGate.onCompletedWhileVisible(coordinator?.duration ?: Duration.ZERO)
            playbackTerminal = true
            watchdogJob?.cancel()
        }

        override fun onPlaybackError(code: Int?, message: String) {
            if (destroyed) return
            // The player's error code, which may be null, is tracked under the VAST media error
            // domain before the failure is reported.
            rendererTelemetry.track(RENDER_FAILED_METRIC, REASON_POST_LOAD_FAILURE, VastFullscreenAd.VAST_MEDIA_ERROR_DOMAIN, code)
            failAfterLoad(message)
        }

        override fun onDurationKnown(duration: Duration) {
            // A duration learned after the start replaces the 60 s fallback with a deadline based
            // on the remaining time.
            if (visible && playbackStarted && !playbackTerminal) armWatchdog()
        }
    }

    private fun openClickThrough() {
        // Does nothing when the ad has no click-through URL.
        val clickThrough = resolvedAd?.ad?.linear?.clickThroughUrl ?: return
        // Click telemetry, the click trackings and onAdClicked run only if the link handler
        // succeeded; a failure is only tracked.
        externalLinkHandler(clickThrough).onSuccess {
            trackWebViewClick(rendererTelemetry, clickThrough, null)
            coordinator?.fireClickTrackings()
            adapterListener.onAdClicked()
        }.onFailure {
            rendererTelemetry.track(NAVIGATION_DENIED_METHOD, EXTERNAL_OPEN_FAILED)
        }
    }

    /** Fires the ad's VAST error URLs with 405 (problem displaying the media file). */
    internal fun fireDisplayErrorBeacon() {
        fireErrorBeacon(VastErrorCode.MEDIA_FILE_DISPLAY_ERROR)
    }

    private fun fireErrorBeacon(vastErrorCode: Int) {
        // Does nothing until the ad is resolved or when it has no error URLs.
        resolvedAd?.ad?.errorUrls?.let { eventTracker.fireError(it, vastErrorCode, assetUri) }
    }

    /** Reports a failure after the banner loaded, once; playback stops for good. */
    internal fun failAfterLoad(message: String) {
        // Playback is marked terminal and the watchdog is cancelled even on a repeated or
        // post-destroy call, so playback stops either way.
        playbackTerminal = true
        watchdogJob?.cancel()
        if (destroyed || failureReported) return
        failureReported = true
        logger.w("Inline VAST failed after load: $message")
        adapterListener.onAdError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(message))
    }

    private fun deliverLoadError(error: CloudXError) {
        // A load error after destroy is dropped, and terminalDelivered stays unchanged.
        if (destroyed) return
        terminalDelivered = true
        adapterListener.onAdError(error)
    }

    // Synchronized together with the destroyed guard, so only the first of several calls tears
    // down.
    @Synchronized
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        // The leak metric is tracked when the banner is destroyed before any load result reached
        // the listener.
        if (!terminalDelivered) rendererTelemetry.track(BANNER_LEAK_METRIC)
        // Pending coordinator events are reported before cancellation stops all further playback
        // callbacks.
        coordinator?.reportUnfiredEvents()
        // Cancels the pipeline, the watchers and the watchdog but keeps the scope alive for the
        // teardown launched below.
        scope.coroutineContext.cancelChildren()
        // Teardown runs after the cancelled children; each step runs even if an earlier one throws,
        // and the media lease is always released.
        scope.launch {
            // The nested finally blocks make each later step run even if an earlier one throws.
            try {
                visibilityTracker.destroy()
            } finally {
                try {
                    omidSession?.finish()
                } finally {
                    try {
                        (container?.view as? ViewGroup)?.removeAllViews()
                        vastWebView.destroy()
                    } finally {
                        // The lease is released last, on the IO dispatcher, after the WebView is
                        // destroyed.
                        withContext(ioDispatcher) { DestroyLeaseCloser(this@VastBidBanner)() }
                    }
                }
            }
        }.invokeOnCompletion { scope.cancel() }
    }

    private companion object {
        const val TAG = "VastBidBanner"
        const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT

        /**
         * Covers the whole pipeline, including wrapper resolution, the download and the harness
         * load.
         */
        val LOAD_TIMEOUT: Duration = 30.seconds
        /**
         * Added to the remaining media time so that brief buffering does not count as a stall.
         */
        val PLAYBACK_STALL_SLACK: Duration = 5.seconds
        /**
         * Deadline used while the media duration is not yet positive.
         */
        val PLAYBACK_STALL_FALLBACK: Duration = 60.seconds

        const val LOAD_FAILED_METRIC = "renderer_load_failed"
        const val LOAD_SUCCESS_METRIC = "renderer_load_success"
        const val CREATIVE_SIZE_METRIC = "renderer_creative_size_bytes"
        const val RENDER_FAILED_METRIC = "renderer_render_failed"
        const val RENDER_SUCCESS_METRIC = "renderer_render_success"
        /**
         * Tracked by destroy when neither a load success nor a load error was delivered.
         */
        const val BANNER_LEAK_METRIC = "method_renderer_banner_leak"
        const val REASON_INITIAL_FAILURE = "initial_load_failure"
        const val REASON_POST_LOAD_FAILURE = "post_load_failure"
        const val REASON_BRIDGE_UNSUPPORTED = "bridge_unsupported"
        /**
         * Reason tracked when the load pipeline exceeds LOAD_TIMEOUT.
         */
        const val REASON_LOAD_TIMEOUT = "loading_indicator_timeout"
        const val NAVIGATION_DENIED_METHOD = "method_renderer_navigation_denied"
        const val EXTERNAL_OPEN_FAILED = "external_open_failed"
    }
}
