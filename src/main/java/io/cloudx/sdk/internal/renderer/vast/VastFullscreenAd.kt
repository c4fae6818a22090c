/*
 * Loads and plays a VAST video as a fullscreen ad and reports its lifecycle to a
 * FullscreenAd.Listener. load() checks the markup size and bridge support, then runs
 * loadPipeline() under a 30-second timeout on a main-immediate scope. The pipeline leaves the
 * resolved ad, the selected media URL, the media lease, the playback coordinator and the OMID
 * session in fields that show(), the listeners and destroy() read later. show() moves phase from
 * LOADING to PRESENTING, starts an impression job fed by viewability exposure, and suspends on the
 * presenter until the presentation is dismissed or fails. The container and coordinator listeners
 * move phase to VISIBLE, drive the countdown, skip and close state through uiState, arm a stall
 * deadline and hand off to end cards; terminal callbacks go out at most once, and destroy() tears
 * down the tracker, the OMID session, the WebView and the lease in that order.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.media.MediaMetadataRetriever
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.resolveCloseButtonDelay
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.endcard.VastEndCardController
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaDownloader
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaLease
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.ceil
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * VAST video [FullscreenAd].
 *
 * The load pipeline resolves the wrapper chain, selects a media file, downloads and caches it,
 * registers the JS bridge on [vastWebView] and loads the video harness HTML. [show] hands a
 * [VastPresentation] to [presenter]; playback events arrive through the
 * [VastPlaybackCoordinator] listener, end cards follow completion or skip, and the impression
 * fires once the [VastViewableImpressionGate] qualifies.
 *
 * @param playerConfig render-info player settings; null means defaults.
 * @param dismissContainer closes the hosting container; returns whether one was open.
 * @param mediaTargetBitrateKbps bitrate ceiling for media selection; null derives it from the
 *   current connection type.
 * @param videoViewableImpressionDwell visibility dwell required before the impression fires.
 */
internal class VastFullscreenAd(
    private val context: Context,
    private val adm: String,
    internal val vastWebView: VastWebView,
    playerConfig: PlayerConfig?,
    private val isRewarded: Boolean,
    omidCreativeInfo: OmidCreativeInfo,
    override val listener: FullscreenAd.Listener,
    private val rendererTelemetry: RendererTelemetry,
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
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = vastWebView::createViewabilityTracker,
    private val buildHarnessHtml: (mediaUrl: String, muted: Boolean) -> String = { mediaUrl, muted ->
        VastVideoHtml.build(context = context, videoUrl = mediaUrl, mutedByDefault = muted)
    },
    private val createBridge: (VastBridgeHandler) -> VastBridge = { bridgeHandler ->
        VastBridge(handler = bridgeHandler, rendererTelemetry = rendererTelemetry)
    },
    private val createOmidSession: (List<VastVerification>) -> OmidAdSession? =
        { verifications ->
            OmidSessionFactory.videoSession(
                webView = vastWebView,
                verifications = verifications,
                creativeInfo = omidCreativeInfo,
                omidManager = OmidManager.instance(context),
                telemetry = rendererTelemetry,
            )
        },
    private val probeMediaDurationSeconds: (File) -> Double? = { file ->
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            // Duration metadata is in milliseconds, so "15000" becomes 15.0 seconds; a missing,
            // non-numeric or zero value gives null, and the coordinator then gets no probed
            // duration.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()?.div(1_000.0)?.takeIf { it > 0 }
        } catch (_: Exception) {
            // Best-effort probe: any failure yields no duration.
            null
        } finally {
            // Release sits in its own try so that an exception while releasing cannot replace the
            // probe's result.
            try {
                retriever.release()
            } catch (_: Exception) {
            }
        }
    },
    private val presenter: VastPresenter = VastPresenterAdapter(VastAdActivity.Companion),
    private val dismissContainer: () -> Boolean = VastDismissCurrentFunction(VastAdActivity.Companion),
    private val screenWidthPx: Int = context.resources.displayMetrics.widthPixels,
    private val screenHeightPx: Int = context.resources.displayMetrics.heightPixels,
    private val mediaTargetBitrateKbps: Int? = null,
    videoViewableImpressionDwell: Duration = VIEWABLE_IMPRESSION_DWELL,
    private val ioDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
) : FullscreenAd {

    // Every coroutine of this ad is launched here. destroy() cancels its children first and
    // cancels the scope itself only after cleanup finishes.
    private val scope = ThreadUtils.createMainImmediateScope("VastFullscreenAd")

    // Only end cards use this delay; showEndCard reads it to decide when the close control
    // appears.
    private val closeButtonDelay = resolveCloseButtonDelay(playerConfig?.closeDelay)
    // With no player config the skip delay is zero, and the skip-offset helpers decide from the
    // creative's skipOffset and the duration alone.
    private val playerSkipDelay = playerConfig?.skipDelay ?: Duration.ZERO
    private val mutedByDefault: Boolean = playerConfig?.mutedByDefault ?: false

    private val ctaText = playerConfig?.ctaText
    private val orientation = playerConfig?.orientation

    // Handed to VastEndCardController when end cards are built.
    private val decConfig = playerConfig?.decConfig

    // The event tracker and the visibility tracker both receive this ad's scope.
    private val eventTracker = createEventTracker(scope)
    internal val visibilityTracker = createVisibilityTracker(scope)

    /** Decides when the viewable impression qualifies (visibility dwell plus playback progress). */
    internal val impressionGate = VastViewableImpressionGate(videoViewableImpressionDwell)

    // ───── Session state ─────

    private enum class Phase { LOADING, PRESENTING, VISIBLE, ERRORED }

    private enum class PresentationTerminalEvent { DISMISSED, FAILED }

    // Moves LOADING → PRESENTING in show(), PRESENTING → VISIBLE in onAdVisible, and VISIBLE →
    // ERRORED on a failure after the ad became visible.
    @Volatile private var phase = Phase.LOADING
    // True once the ad reached VISIBLE, including after a later failure; destroy() uses it for the
    // close-before-impression metric.
    private val wasShown: Boolean get() = phase == Phase.VISIBLE || phase == Phase.ERRORED

    internal var certMuted: Boolean = mutedByDefault

    /** Load-pipeline outputs, written before the bridge registers. */
    private var resolvedAd: VastResolvedAd? = null
    // The selected media URL. It is null until selection succeeds and is passed to error beacons
    // and click macros.
    private var assetUri: String? = null
    // Created by loadPipeline before the bridge is registered; it is null if the load stopped
    // earlier.
    internal var coordinator: VastPlaybackCoordinator? = null
    internal var mediaLease: VastMediaLease? = null

    /** Media-side cause reported with a failed load's VAST error code. */
    private var mediaReasonOverride: String? = null

    // One-shot flag, so time to first frame is reported once per ad.
    private var ttffReported = false
    // Uptime when the ad became visible; it is the start point for time to first frame.
    private var visibleAtMillis: Long? = null

    /** Debug control surface registered while the ad is shown. */
    private var certControlSurface: CXDebugConfig.VastCertControlSurface? = null

    // Set by the first terminal callback. Later failure or dismissal paths check it and stay
    // silent.
    private var terminalReported = false

    // Read from listener and coroutine paths so that work arriving after teardown does nothing.
    @Volatile private var destroyed = false

    private var omidSession: OmidAdSession? = null

    // The coroutine that fires the impression. Failures and the end of the presentation cancel it
    // so that an impression never fires late.
    private var impressionJob: Job? = null

    /** Fallback deadline that ends the video if playback stalls; re-armed as position and duration change. */
    private var escapeHatchJob: Job? = null

    // Pending reveal of the close control on the current end card; it is replaced each time a card
    // is shown.
    private var endCardCloseJob: Job? = null

    // Set on playback completion. It stops the stall deadline and UI updates from acting again.
    internal var videoCompleted = false

    /** Set when the video completes or a rewarded ad passes its skip threshold. */
    private var rewardEligible = false

    private var endCardController: VastEndCardController? = null

    /** Index of the currently displayed end card, -1 before any is shown. */
    private var endCardIndex = -1

    // Set once end cards take over, including when there are none. It is never cleared, so skip,
    // completion, the stall deadline and countdown updates stop for good.
    private var endCardsPresented = false

    // Written by the impression coroutine and read in destroy(), hence @Volatile.
    @Volatile private var impressionFired = false

    // Shared with the container through VastPresentation. Countdown, skip, close, CTA and end-card
    // clickability all flow through this state.
    internal val uiState = MutableStateFlow(VastContainerUiState())

    private val logger = CXLogger.forComponent(TAG)

    override fun load() {
        // Reject empty or oversized markup before any work.
        val admSize = adm.toByteArray(Charsets.UTF_8).size
        // trackAdmSizeRejection decides the rejection. An empty adm is reported as VAST code 100
        // with reason empty_vast and any other rejection as 100 with oversize_adm; neither reaches
        // the pipeline.
        if (trackAdmSizeRejection(rendererTelemetry, admSize)) {
            trackVastFailure(
                vastCode = 100,
                parseReason = if (admSize == 0) REASON_EMPTY_VAST else REASON_OVERSIZE_ADM,
            )
            // Synchronous rejections return before any coroutine is launched, so onLoadError runs
            // on the caller's thread.
            listener.onLoadError(); return
        }

        // Without bridge support the harness cannot report playback, so the load fails here with
        // no VAST error code.
        if (!vastWebView.isBridgeSupported()) {
            logger.e("load fail: BRIDGE_UNSUPPORTED (isBridgeSupported=false)")
            rendererTelemetry.track(LOAD_FAILED_METRIC, REASON_BRIDGE_UNSUPPORTED)
            listener.onLoadError(); return
        }

        scope.launch {
            // withTimeoutOrNull cancels loadPipeline after LOAD_TIMEOUT and yields null, which is
            // handled apart from a Failure result.
            val outcome = withTimeoutOrNull(LOAD_TIMEOUT) { loadPipeline() }
            when (outcome) {
                null -> {
                    logger.e("load fail: LOAD_TIMEOUT after $LOAD_TIMEOUT")
                    rendererTelemetry.track(LOAD_FAILED_METRIC, REASON_LOAD_TIMEOUT)
                    listener.onLoadError()
                }
                is CXResult.Failure -> {
                    logger.e(
                        "load fail (pipeline): error=${outcome.error} " +
                            "vastCode=${outcome.error.toVastErrorCode()}"
                    )
                    // Errors with no VAST code take the generic renderer-failure path. Coded
                    // errors are tracked with the VAST domain and code, and trackVastFailure gets
                    // mediaReasonOverride, so a failed media selection reports invalid_media_url
                    // instead of the code's default cause.
                    when (val code = outcome.error.toVastErrorCode()) {
                        null -> emitRendererFailure(
                            rendererTelemetry,
                            outcome.error,
                            LOAD_FAILED_METRIC,
                            REASON_INITIAL_FAILURE,
                        )
                        else -> {
                            rendererTelemetry.track(LOAD_FAILED_METRIC, REASON_INITIAL_FAILURE, VAST_ERROR_DOMAIN, code)
                            trackVastFailure(code, mediaReason = mediaReasonOverride)
                        }
                    }
                    listener.onLoadError()
                }
                is CXResult.Success -> {
                    // Creative size is the raw adm byte count.
                    rendererTelemetry.track(CREATIVE_SIZE_METRIC, value = admSize.toLong())
                    rendererTelemetry.track(LOAD_SUCCESS_METRIC)
                    listener.onLoad()
                    // The post-load watcher starts only after a successful load, so it never
                    // routes a failure that happened while loading.
                    observePostLoadError()
                }
            }
        }
    }

    /**
     * Reports the VAST error code, plus a parse-error cause (100, 102, 303) or a
     * no-compatible-media cause (201, 403). [parseReason] / [mediaReason] override the
     * code-derived cause.
     */
    private fun trackVastFailure(
        vastCode: Int,
        parseReason: String? = null,
        mediaReason: String? = null,
    ) {
        rendererTelemetry.track(VAST_ERROR_CODE_METRIC, vastCode.toString())
        // A caller-given parseReason wins over the code mapping; for example, code 100 with
        // parseReason empty_vast reports empty_vast, not malformed_xml.
        val parseCause = parseReason ?: when (vastCode) {
            100 -> REASON_MALFORMED_XML
            102 -> REASON_VERSION_UNSUPPORTED
            303 -> REASON_NO_AD
            else -> null
        }
        if (parseCause != null) {
            rendererTelemetry.track(VAST_PARSE_ERROR_METRIC, parseCause)
            // Parse and media causes are exclusive: once a parse cause is tracked, no media cause
            // is tracked.
            return
        }
        // For example, code 403 with no override reports no_supported_media, while mediaReason
        // invalid_media_url reports that value instead. Other codes without an override track only
        // the error code.
        val mediaCause = mediaReason ?: when (vastCode) {
            201 -> REASON_NO_LINEAR_CREATIVE
            403 -> REASON_NO_SUPPORTED_MEDIA
            else -> null
        }
        if (mediaCause != null) {
            rendererTelemetry.track(NO_COMPATIBLE_MEDIA_METRIC, mediaCause)
        }
    }

    /**
     * Resolve → select media → download → lease → probe duration → register bridge → load the
     * harness HTML. Media failures fire the VAST error beacon before returning.
     */
    internal suspend fun loadPipeline(): CXResult<Unit> {
        // Reset on each run so that a cause left by an earlier attempt is not reported with this
        // run's failure.
        mediaReasonOverride = null

        val vastParsed = when (val resolved = resolver.resolve(adm)) {
            is CXResult.Failure -> {
                val code = resolved.error.toVastErrorCode()
                // Only codes 300 to 302 add the wrapper-resolution metric. Every resolver failure
                // is returned unchanged for load() to report.
                if (code != null && code in WRAPPER_ERROR_CODES) {
                    rendererTelemetry.track(
                        VAST_WRAPPER_RESOLUTION_METRIC,
                        WRAPPER_RESOLUTION_FAILED,
                        VAST_ERROR_DOMAIN,
                        code,
                    )
                }
                return resolved
            }
            is CXResult.Success -> resolved.value
        }
        // Stored before media selection so that fireErrorBeacon can reach the ad's error URLs on
        // the failure paths below.
        resolvedAd = vastParsed
        // A wrapperDepth of 0 means the markup was inline, so no wrapper resolution is reported.
        if (vastParsed.wrapperDepth > 0) {
            rendererTelemetry.track(VAST_WRAPPER_RESOLUTION_METRIC, WRAPPER_RESOLUTION_RESOLVED)
        }

        // The selector weighs the media files against the screen size and a bitrate ceiling; a
        // null result means no file had a usable URL.
        val selected = VastMediaFileSelector.select(
            mediaFiles = vastParsed.ad.linear.mediaFiles,
            screenWidthPx = screenWidthPx,
            screenHeightPx = screenHeightPx,
            targetBitrateKbps = resolveMediaTargetBitrate(),
        )
        if (selected == null) {
            // Set before returning so that load() reports invalid_media_url together with code
            // 403.
            mediaReasonOverride = REASON_INVALID_MEDIA_URL
            val error = vastFailure(403, "No media file with a usable URL.")
            fireErrorBeacon(403)
            return error
        }
        assetUri = selected.url

        val cacheFile = when (val download = downloader.download(selected)) {
            is CXResult.Failure -> {
                // Download errors that carry no VAST code are beaconed as 900.
                fireErrorBeacon(download.error.toVastErrorCode() ?: 900)
                return download
            }
            is CXResult.Success -> download.value
        }

        val lease = withContext(NonCancellable + ioDispatcher) {
            // Not cancellable, so the lease is always recorded for release in destroy().
            val cachedLease = mediaCache.acquire(cacheFile)
            // Assigned inside the non-cancellable block that acquires the lease, so destroy() can
            // close it even if a timeout cancels the pipeline right after.
            mediaLease = cachedLease
            cachedLease
        }
        // A null lease means the cache no longer holds the downloaded file. The missing media is
        // tracked and the load fails with 405, beaconed as well.
        if (lease == null) {
            rendererTelemetry.track(VIDEO_MISSING_METRIC)
            val error = vastFailure(
                405,
                "Downloaded VAST media is no longer available.",
            )
            fireErrorBeacon(405)
            return error
        }

        // MediaMetadataRetriever is blocking; keep it off the main dispatcher.
        val probedDuration = withContext(ioDispatcher) { probeMediaDurationSeconds(cacheFile) }?.seconds
        // The coordinator is stored in its field before the bridge is registered, so bridge
        // callbacks find it. It receives the probed duration, or null when probing gave none.
        val coordinator = VastPlaybackCoordinator(
            vastParsed.ad,
            selected.url,
            mutedByDefault,
            eventTracker,
            rendererTelemetry,
            createCoordinatorListener(),
            probedDuration,
        ).also { coordinator = it }
        // A refused bridge registration fails the load without an error beacon.
        if (!vastWebView.registerBridge(createBridge(coordinator))) {
            return RendererError.BridgeUnsupported("VastWebView").toCloudXError().toFailure()
        }

        // The harness plays the cached file through the WebView's media URL, not the remote URL
        // that was selected.
        val harnessHtml = buildHarnessHtml(
            VastWebView.mediaUrlFor(cacheFile),
            mutedByDefault,
        )
        val result = vastWebView.loadVideoHtml(harnessHtml)
        // Wrapper depth and the OMID session are recorded only when the harness loaded. The
        // session is also handed to the coordinator so that playback events reach OMID.
        if (result is CXResult.Success) {
            if (vastParsed.wrapperDepth > 0) {
                rendererTelemetry.track(
                    VAST_WRAPPER_DEPTH_METRIC,
                    vastParsed.wrapperDepth.toString(),
                )
            }
            val videoSession = createOmidSession(vastParsed.ad.verifications)
            omidSession = videoSession
            coordinator.omidSession = videoSession
            // The probed duration is preferred for the skip offset; without one, whatever duration
            // the coordinator holds is used.
            markOmidLoaded(probedDuration ?: coordinator.duration)
            return result
        }
        // A harness that fails to load is beaconed as 405 and its failure result is returned
        // unchanged.
        fireErrorBeacon(405)
        return result
    }

    /** Reports the OMID loaded event with the skip offset that applies to this ad. */
    private fun markOmidLoaded(duration: Duration) {
        val skipOffset = resolvedAd?.ad?.linear?.skipOffset
        // Rewarded and interstitial ads resolve the skip point differently from the same inputs. A
        // 5-second result reports markLoaded(true, 5.0), and a null result reports (false, 0.0).
        val skipAfter: Duration? = if (isRewarded) {
            resolveRewardedSkipOffset(playerSkipDelay, skipOffset, duration)
        } else {
            resolveSkipFloor(playerSkipDelay, skipOffset, duration)
        }
        omidSession?.markLoaded(
            skipAfter != null,
            ((skipAfter?.inWholeMilliseconds ?: 0L) / 1_000.0).toFloat(),
        )
    }

    /** Injected bitrate when given, else derived from the current connection type. */
    private suspend fun resolveMediaTargetBitrate(): Int {
        // An injected bitrate skips the connection lookup entirely.
        mediaTargetBitrateKbps?.let { return it }
        // The connection lookup runs on the IO dispatcher; missing connection info passes a null
        // type to bitrateForConnection.
        return withContext(ioDispatcher) {
            val connectionInfo = ConnectionInfoProvider.instance(context).getConnectionInfo()
            VastMediaFileSelector.bitrateForConnection(connectionInfo?.type)
        }
    }

    /** Fires the ad's VAST error URLs with the given error code. */
    private fun fireErrorBeacon(vastErrorCode: Int) {
        // Does nothing before resolution or when the ad has no error URLs; assetUri may still be
        // null here.
        resolvedAd?.ad?.errorUrls?.let { eventTracker.fireError(it, vastErrorCode, assetUri) }
    }

    /** Waits for an unrecoverable WebView error after load and routes it by phase. */
    private fun observePostLoadError(): Job = scope.launch {
        // Suspends until hasUnrecoverableError first becomes true. destroy() cancels this
        // coroutine through cancelChildren, and the destroyed check covers a failure that races
        // teardown.
        vastWebView.hasUnrecoverableError.first { it }
        if (destroyed) return@launch

        // Cancelling the impression job keeps an impression from firing after the failure.
        impressionJob?.cancel()
        // The last load error is reported when there is one; otherwise a generic unrecoverable
        // WebView error is reported.
        val cause = vastWebView.lastLoadError.value
            ?: RendererError.UnrecoverableWebViewError("VastWebView").toCloudXError()
        emitRendererFailure(rendererTelemetry, cause, RENDER_FAILED_METRIC, REASON_POST_LOAD_FAILURE)
        fireErrorBeacon(405)
        routePostLoadFailure()
    }

    private fun routePostLoadFailure() {
        when (phase) {
            // When the ad is visible, phase becomes ERRORED first so that the presenter's return
            // maps to onHide. If a container was open, its dismissal leads there; otherwise onHide
            // is delivered directly.
            Phase.VISIBLE -> {
                phase = Phase.ERRORED
                if (dismissContainer()) {
                    rendererTelemetry.track(FULLSCREEN_CRASH_CLOSE_METRIC)
                } else {
                    deliverTerminalOnce { listener.onHide() }
                }
            }
            // Before the ad is visible, the phase's failure callback (onLoadError or onShowError)
            // goes out once and any open container closes. The later presentation result is then
            // dropped because terminalReported is set.
            Phase.LOADING, Phase.PRESENTING -> {
                deliverTerminalOnce { deliverPhaseFailure() }
                dismissContainer()
            }
            // A second failure after ERRORED is ignored.
            Phase.ERRORED -> Unit
        }
    }

    // ───── Show ─────

    override fun show() {
        // show() sets PRESENTING without checking the current phase; onAdVisible promotes to
        // VISIBLE only from this phase.
        phase = Phase.PRESENTING
        registerCertControlSurface()

        // The impression fires once the viewability gate qualifies.
        impressionJob = scope.launch {
            // The feeder reports the view as visible while at least 50 percent is exposed; the
            // gate's other input, playback progress, comes from the coordinator listener.
            val feeder = launch {
                visibilityTracker.exposure.collect { exposure ->
                    impressionGate.onVisibilityChanged(exposure.exposedPercentage >= VIEWABLE_IMPRESSION_VISIBLE_PERCENT)
                }
            }
            // Suspends until the gate's qualified flow emits. The feeder is then cancelled because
            // later exposure no longer matters.
            impressionGate.qualified.first()
            feeder.cancel()
            // Marked before the callbacks so that destroy() does not count this ad as closed
            // before its impression.
            impressionFired = true
            coordinator?.fireImpression()
            omidSession?.fireImpression()
            listener.onImpression()
        }

        // present() suspends for the whole presentation. A normal return counts as a dismissal,
        // and any throwable other than cancellation counts as a failed presentation.
        scope.launch {
            val terminalEvent = try {
                presenter.present(context, buildPresentation())
                PresentationTerminalEvent.DISMISSED
            } catch (cancelled: CancellationException) {
                // Cancellation propagates; it is not a presentation failure.
                impressionJob?.cancel()
                throw cancelled
            } catch (_: Throwable) {
                PresentationTerminalEvent.FAILED
            }
            // The impression can no longer fire once the presentation has ended, whichever way it
            // ended.
            impressionJob?.cancel()
            handlePresentationTerminalEvent(terminalEvent)
        }
    }

    /** CTA text is only offered when the linear creative has a click-through. */
    private fun buildPresentation(): VastPresentation {
        val clickThroughUrl = resolvedAd?.ad?.linear?.clickThroughUrl
        return VastPresentation(
            vastWebView,
            if (clickThroughUrl != null) ctaText ?: DEFAULT_CTA_TEXT else null,
            orientation,
            uiState,
            createContainerListener(),
            rendererTelemetry,
        )
    }

    private fun createContainerListener() = object : VastPresentation.Listener {
        override fun onVisible() {
            onAdVisible()
        }

        override fun onControlsReady(controls: VastOverlayControls) {
            // Obstructions are cleared before being added again, so a repeated onControlsReady
            // does not register the same views twice. Without an OMID session nothing is
            // registered.
            omidSession?.let { session ->
                session.removeAllFriendlyObstructions()
                session.addFriendlyObstruction(
                    controls.close,
                    FriendlyObstructionPurpose.CLOSE_AD,
                    FRIENDLY_OBSTRUCTION_CLOSE_REASON,
                )
                session.addFriendlyObstruction(
                    controls.countdown,
                    FriendlyObstructionPurpose.VIDEO_CONTROLS,
                    FRIENDLY_OBSTRUCTION_COUNTDOWN_REASON,
                )
                session.addFriendlyObstruction(
                    controls.skip,
                    FriendlyObstructionPurpose.VIDEO_CONTROLS,
                    FRIENDLY_OBSTRUCTION_SKIP_REASON,
                )
                // The CTA control is optional and is registered only when present.
                controls.cta?.let {
                    session.addFriendlyObstruction(
                        it,
                        FriendlyObstructionPurpose.OTHER,
                        FRIENDLY_OBSTRUCTION_CTA_REASON,
                    )
                }
                session.addFriendlyObstruction(
                    controls.videoTapCatcher,
                    FriendlyObstructionPurpose.OTHER,
                    FRIENDLY_OBSTRUCTION_VIDEO_TAP_REASON,
                )
                session.addFriendlyObstruction(
                    controls.endCardTapCatcher,
                    FriendlyObstructionPurpose.OTHER,
                    FRIENDLY_OBSTRUCTION_END_CARD_TAP_REASON,
                )
            }
        }

        override fun onSkip() {
            // Skip is ignored before the ad is visible or once end cards are up. It cancels the
            // stall deadline and closes the container when there are no end cards.
            if (phase != Phase.VISIBLE || endCardsPresented) return
            coordinator?.fireSkip()
            escapeHatchJob?.cancel()
            presentEndCards(dismissIfNone = true)
        }

        override fun onClose() {
            if (phase != Phase.VISIBLE) return
            // The close event fires only while the video is still the content; closing an end card
            // does not fire it.
            if (!endCardsPresented) coordinator?.fireClose()
            val nextIndex = endCardIndex + 1
            // Close walks through the end cards: with two cards, closing card 0 shows card 1, and
            // closing card 1 finds no card 2 and dismisses. Before end cards exist the controller
            // is null, so close dismisses.
            if (endCardController?.cardAt(nextIndex) != null) showEndCard(nextIndex) else dismissContainer()
        }

        override fun onCtaClick() = openLinearClickThrough()

        override fun onVideoClick() = openLinearClickThrough()

        override fun onEndCardClick() {
            // The click is silently ignored unless a card is shown and has its own click-through
            // URL; the card's click trackings then fire with the current macros.
            val controller = endCardController ?: return
            val card = controller.cardAt(endCardIndex) ?: return
            val clickThrough = card.clickThroughUrl ?: return
            openClickThrough(clickThrough) {
                eventTracker.fireClickTrackings(card.clickTrackingUrls, clickMacros())
            }
        }
    }

    private fun openLinearClickThrough() {
        val clickThrough = resolvedAd?.ad?.linear?.clickThroughUrl ?: return
        // Linear clicks fire the coordinator's click trackings rather than an end card's.
        openClickThrough(clickThrough) { coordinator?.fireClickTrackings() }
    }

    /** Shared click body: click telemetry, trackings and onClick only when the link opened. */
    private fun openClickThrough(url: String, webViewTouchAtMs: Long? = null, fireTrackings: () -> Unit) {
        // Telemetry, trackings and onClick run only when the link handler succeeds. A failed open
        // is tracked as a navigation denial and nothing else.
        externalLinkHandler.invoke(url).onSuccess {
            // Latency is measured only for positive touch times. A touch at 1000 ms with uptime
            // 1200 ms gives 200, and an uptime earlier than the touch is clamped to 0.
            val touchLatency = webViewTouchAtMs
                ?.takeIf { it > 0 }
                ?.let { (timeProviderService.uptimeMillis() - it).coerceAtLeast(0) }
            trackWebViewClick(rendererTelemetry, url, touchLatency)
            fireTrackings()
            listener.onClick()
        }.onFailure {
            rendererTelemetry.track(NAVIGATION_DENIED_METHOD, EXTERNAL_OPEN_FAILED)
        }
    }

    /** Click inside the current end card's creative; returns false when no card is shown. */
    internal fun routeEndCardCreativeClick(url: String, touchAtMs: Long): Boolean {
        // Installed by showEndCard as the WebView's end-card navigation handler. The URL comes
        // from the card's creative, while the trackings come from the current card.
        val controller = endCardController ?: return false
        val card = controller.cardAt(endCardIndex) ?: return false
        openClickThrough(url, touchAtMs) {
            eventTracker.fireClickTrackings(card.clickTrackingUrls, clickMacros())
        }
        return true
    }

    private fun clickMacros(): VastMacroValues =
        VastMacroValues(coordinator?.position, assetUri, null)

    private fun onAdVisible() {
        // Only the first onVisible while PRESENTING counts. Repeats, calls after a terminal
        // callback and calls after destroy() do nothing.
        if (destroyed || terminalReported || phase != Phase.PRESENTING) return
        phase = Phase.VISIBLE
        visibleAtMillis = timeProviderService.uptimeMillis()
        rendererTelemetry.track(RENDER_SUCCESS_METRIC)
        listener.onShow()
        // Checked again so that a destroy() reached during onShow keeps the video from starting.
        if (destroyed) return
        vastWebView.startVideo()
        // The stall deadline starts with the video, so an ad whose playback never progresses still
        // reaches end cards.
        scheduleEscapeHatch()
    }

    private fun reportTtff() {
        if (ttffReported) return
        // Set before the timestamp check, so the metric is attempted only once even if no visible
        // time was recorded.
        ttffReported = true
        val triggerMs = visibleAtMillis ?: return
        // Clamped at zero so that a clock reading before the visible time cannot report a negative
        // TTFF.
        val elapsedMillis = (timeProviderService.uptimeMillis() - triggerMs).coerceAtLeast(0)
        rendererTelemetry.track(TTFF_METRIC, value = elapsedMillis)
    }

    /** Arms the stall deadline: remaining playback plus slack, or a fixed fallback without a duration. */
    private fun scheduleEscapeHatch() {
        // Any earlier deadline is replaced, never stacked.
        escapeHatchJob?.cancel()
        val duration = coordinator?.duration ?: Duration.ZERO
        val currentPosition = coordinator?.position ?: Duration.ZERO
        // A 30-second duration at position 10 s arms 25 s; a position past the duration arms only
        // the 5-second slack; an unknown duration arms the 60-second fallback.
        val remainder = if (duration.isPositive()) {
            (duration - currentPosition).coerceAtLeast(Duration.ZERO) + ESCAPE_HATCH_SLACK
        } else ESCAPE_HATCH_FALLBACK
        escapeHatchJob = scope.launch {
            delay(remainder)
            // Completion, a skip or teardown may have handled the ad first. Otherwise end cards
            // show without dismissing, which leaves a close button when there are none.
            if (destroyed || videoCompleted || endCardsPresented) return@launch
            presentEndCards(dismissIfNone = false)
        }
    }

    private fun createCoordinatorListener() = object : VastPlaybackCoordinator.Listener {
        override fun onPlaybackStarted() {
            // Playback reported before the ad is visible does not count toward TTFF or reveal the
            // CTA.
            if (phase != Phase.VISIBLE)
                return
            reportTtff()
            val linearClickable = resolvedAd?.ad?.linear?.clickThroughUrl != null
            // The CTA and video clickability appear together once playback starts, and only when
            // the linear creative has a click-through.
            uiState.value = uiState.value.copy(linearClickable = linearClickable, ctaVisible = linearClickable)
        }

        override fun onPlaybackPaused() {
            // Paused time does not count toward the stall deadline; resuming re-arms it from the
            // current position.
            escapeHatchJob?.cancel()
        }

        override fun onPlaybackResumed() {
            if (phase == Phase.VISIBLE && !videoCompleted && !endCardsPresented) scheduleEscapeHatch()
        }

        override fun onPlaybackPositionChanged(position: Duration, duration: Duration) {
            // The gate is fed before the guards below, so it sees every position, including those
            // after completion or before visibility.
            impressionGate.onPlaybackProgress(position)
            if (videoCompleted || endCardsPresented || phase != Phase.VISIBLE) return
            uiState.value = if (isRewarded) {
                val threshold = resolveRewardedSkipOffset(
                    playerSkipDelay,
                    resolvedAd?.ad?.linear?.skipOffset,
                    duration,
                )
                // Reward eligibility latches: once the position reaches the threshold, it stays
                // true.
                if (threshold != null && position >= threshold) rewardEligible = true
                rewardedUiState(position, duration, threshold)
            } else {
                interstitialUiState(position, duration)
            }
        }

        override fun onPlaybackCompleted() {
            if (destroyed || endCardsPresented) return
            // Completion is passed to the gate with the coordinator's duration, or zero when none
            // is known.
            impressionGate.onCompletedWhileVisible(coordinator?.duration ?: Duration.ZERO)
            // Completion makes eligibility true for every ad, so a later dismissal of a visible
            // non-rewarded ad also reports onComplete.
            rewardEligible = true
            videoCompleted = true
            escapeHatchJob?.cancel()
            // With no end cards the container stays open with only a close button, unlike the skip
            // path.
            presentEndCards(dismissIfNone = false)
        }

        override fun onPlaybackError(code: Int?, message: String) {
            if (destroyed) return
            // Tracked under the media-error domain with the player's code, then handled like a
            // WebView failure according to the current phase.
            rendererTelemetry.track(
                RENDER_FAILED_METRIC,
                REASON_POST_LOAD_FAILURE,
                VAST_MEDIA_ERROR_DOMAIN,
                code,
            )
            routePostLoadFailure()
        }

        override fun onDurationKnown(duration: Duration) {
            // A newly known duration re-arms the deadline from the remaining time instead of the
            // 60-second fallback.
            if (phase == Phase.VISIBLE && !videoCompleted && !endCardsPresented) scheduleEscapeHatch()
        }
    }

    /** Countdown to the reward threshold, or to the end of the video when there is none. */
    private fun rewardedUiState(position: Duration, duration: Duration, threshold: Duration?): VastContainerUiState {
        // Without a threshold the countdown runs to the end. A 30 s duration at 12.4 s leaves 17.6
        // s, shown as 18 with progress about 0.587; an unknown duration shows no countdown and
        // full progress.
        if (threshold == null) {
            val remaining = (duration - position).coerceAtLeast(Duration.ZERO)
            return uiState.value.copy(
                countdownSeconds = if (duration.isPositive()) ceil(remaining.toDouble(DurationUnit.SECONDS)).toInt() else null,
                progressFraction = if (duration.isPositive()) (remaining / duration).toFloat() else 1f,
                skipEnabled = false,
            )
        }
        // A 15-second threshold at 10.2 s leaves 4.8 s, shown as 5 with progress 0.32; skip stays
        // disabled until the threshold.
        val rewardRemaining = threshold - position
        if (rewardRemaining.isPositive()) {
            return uiState.value.copy(
                countdownSeconds = ceil(rewardRemaining.toDouble(DurationUnit.SECONDS)).toInt(),
                progressFraction = (rewardRemaining / threshold).toFloat(),
                skipEnabled = false,
            )
        }
        // Past the threshold the countdown disappears and the close control appears in place of
        // skip.
        return uiState.value.copy(countdownSeconds = null, closeVisible = true)
    }

    /** Countdown to the skip floor, then the skip control. */
    private fun interstitialUiState(position: Duration, duration: Duration): VastContainerUiState {
        // A 5-second floor at 2.5 s shows 3 with progress 0.5; from 5 s on, the countdown clears
        // and skip is enabled. The division runs only while remaining is positive, which needs a
        // positive floor.
        val floor = resolveSkipFloor(playerSkipDelay, resolvedAd?.ad?.linear?.skipOffset, duration)
        val remaining = floor - position
        if (remaining.isPositive()) {
            return uiState.value.copy(
                countdownSeconds = ceil(remaining.toDouble(DurationUnit.SECONDS)).toInt(),
                progressFraction = (remaining / floor).toFloat(),
                skipEnabled = false,
            )
        }
        return uiState.value.copy(countdownSeconds = null, skipEnabled = true)
    }

    private fun presentEndCards(dismissIfNone: Boolean) {
        // Set first so that skip, completion, the stall deadline and position updates all stop
        // acting, even when no card follows.
        endCardsPresented = true
        val ad = resolvedAd
        // Without a resolved ad no cards can be built, so the container closes.
        if (ad == null) {
            dismissContainer()
            return
        }
        val endCards = VastEndCardController(ad.ad, decConfig, screenWidthPx, screenHeightPx)
        endCardController = endCards
        if (endCards.cards.isEmpty()) {
            if (dismissIfNone) {
                dismissContainer()
            } else {
                // Replaces the whole UI state, dropping the countdown, skip and CTA, so only close
                // remains.
                uiState.value = VastContainerUiState(closeVisible = true)
            }
            return
        }
        showEndCard(0)
    }

    private fun showEndCard(index: Int) {
        val controller = endCardController ?: return
        // An index with no card is ignored, and endCardIndex keeps its previous value.
        val card = controller.cardAt(index) ?: return
        endCardIndex = index
        vastWebView.loadEndCardHtml(card.html)
        rendererTelemetry.track(END_CARD_METRIC, card.kind)
        // Cards that don't route creative clicks clear the handler, so an earlier card's routing
        // does not carry over.
        vastWebView.setEndCardNavigationHandler(
            if (card.routesCreativeClick)
                this::routeEndCardCreativeClick
            else null,
        )
        eventTracker.fireTrackingEvent(VastTrackingEvent.CREATIVE_VIEW, card.creativeViewUrls, clickMacros())
        // A fresh state drops the video's countdown, skip and CTA. Close shows at once only when
        // closeButtonDelay is not positive.
        uiState.value = VastContainerUiState(
            closeVisible = !closeButtonDelay.isPositive(),
            endCardClickable = card.clickThroughUrl != null,
        )
        // With a 5-second delay, showing card 1 three seconds after card 0 cancels card 0's timer,
        // so close appears 5 s after card 1 rather than 2 s.
        endCardCloseJob?.cancel()
        if (closeButtonDelay.isPositive()) endCardCloseJob = scope.launch {
            delay(closeButtonDelay)
            uiState.value = uiState.value.copy(closeVisible = true)
        }
    }

    // ───── Terminal callbacks ─────

    /** Runs [emitCallbacks] only for the first terminal callback of this ad. */
    private inline fun deliverTerminalOnce(emitCallbacks: () -> Unit) {
        // Inline, so the lambda runs in place and may return from the caller like any inlined
        // block.
        if (terminalReported) return
        terminalReported = true
        emitCallbacks()
    }

    /** Maps the presenter's outcome to the listener's terminal callbacks, at most once. */
    private fun handlePresentationTerminalEvent(terminalEvent: PresentationTerminalEvent) {
        // destroy() or an earlier terminal callback suppresses this one.
        if (destroyed || terminalReported) return
        terminalReported = true
        // ERRORED means a visible ad failed and its container was dismissed; that ends the ad with
        // onHide and nothing else.
        if (phase == Phase.ERRORED) {
            listener.onHide()
            return
        }
        if (terminalEvent == PresentationTerminalEvent.DISMISSED && phase == Phase.VISIBLE) {
            // A dismissed visible ad reports onComplete when eligible. A rewarded ad without
            // eligibility records a forfeit instead, and onHide follows in both cases.
            if (rewardEligible) listener.onComplete() else if (isRewarded) {
                rendererTelemetry.track(FULLSCREEN_REWARD_FORFEIT_METRIC)
            }
            listener.onHide()
            return
        }
        // A failed presentation, or a dismissal before the ad became visible, is tracked as a
        // render failure and reported with the phase's failure callback.
        rendererTelemetry.track(RENDER_FAILED_METRIC, REASON_PRESENTATION_FAILURE)
        deliverPhaseFailure()
    }

    /** The failure callback that fits the current phase. */
    private fun deliverPhaseFailure() = when (phase) {
        Phase.LOADING -> listener.onLoadError()
        Phase.PRESENTING -> listener.onShowError()
        // Once visible, failures end the ad with onHide rather than an error callback.
        Phase.VISIBLE, Phase.ERRORED -> listener.onHide()
    }

    // ───── destroy ─────

    @Synchronized
    override fun destroy() {
        // @Synchronized together with the destroyed flag makes repeated calls no-ops.
        if (destroyed) return
        destroyed = true
        certControlSurface?.let {
            if (CXDebugConfig.vastCertControlSurface === it) CXDebugConfig.vastCertControlSurface = null
        }
        certControlSurface = null
        // Counts an ad that became visible but closed before its impression fired.
        if (wasShown && !impressionFired) rendererTelemetry.track(CLOSE_BEFORE_IMPRESSION_METRIC)
        // Unfired events are reported while the coordinator is still intact, before any teardown.
        coordinator?.reportUnfiredEvents()
        // Cancels every coroutine launched so far, including impression, presentation, stall,
        // end-card and error watching, while keeping the scope usable for the cleanup below.
        scope.coroutineContext.cancelChildren()
        // Each step sits in a finally, so a throw from one still runs the rest: visibility
        // tracker, OMID finish, WebView, then the lease closed on the IO dispatcher. The scope is
        // cancelled only after this job completes.
        scope.launch {
            try {
                visibilityTracker.destroy()
            } finally {
                try {
                    omidSession?.finish()
                } finally {
                    try {
                        vastWebView.destroy()
                    } finally {
                        withContext(ioDispatcher) { mediaLease?.close() }
                    }
                }
            }
        }.invokeOnCompletion { scope.cancel() }
    }

    private fun registerCertControlSurface() {
        // Intentionally empty.
    }

    companion object {
        const val DEFAULT_CTA_TEXT = "Learn More"
        const val TAG = "VastFullscreenAd"
        const val VAST_ERROR_DOMAIN = "io.cloudx.vast"
        const val VAST_MEDIA_ERROR_DOMAIN = "io.cloudx.vast.media"
        /**
         * Compared with >=, so exactly half of the view exposed counts as visible.
         */
        const val VIEWABLE_IMPRESSION_VISIBLE_PERCENT = 50F

        /**
         * Bounds the whole loadPipeline, including wrapper resolution and media download.
         */
        val LOAD_TIMEOUT: Duration = 30.seconds
        /**
         * Slack added to the remaining playback before the stall deadline fires; the fallback
         * applies while the duration is unknown.
         */
        val ESCAPE_HATCH_SLACK: Duration = 5.seconds
        val ESCAPE_HATCH_FALLBACK: Duration = 60.seconds
        /**
         * Default dwell handed to the impression gate when none is injected.
         */
        val VIEWABLE_IMPRESSION_DWELL: Duration = 2.seconds

        /** VAST wrapper error codes reported as a failed wrapper resolution. */
        val WRAPPER_ERROR_CODES: Set<Int> = setOf(300, 301, 302)
    }
}

// ───── Telemetry names and reasons ─────

private const val LOAD_FAILED_METRIC = "renderer_load_failed"
private const val LOAD_SUCCESS_METRIC = "renderer_load_success"
private const val CREATIVE_SIZE_METRIC = "renderer_creative_size_bytes"
private const val RENDER_FAILED_METRIC = "renderer_render_failed"
private const val RENDER_SUCCESS_METRIC = "renderer_render_success"
private const val VAST_ERROR_CODE_METRIC = "renderer_vast_error_code"
private const val VAST_PARSE_ERROR_METRIC = "renderer_vast_parse_error"
private const val NO_COMPATIBLE_MEDIA_METRIC = "renderer_no_compatible_media"
private const val VIDEO_MISSING_METRIC = "renderer_vast_media_missing"
private const val TTFF_METRIC = "renderer_video_ttff_ms"
private const val END_CARD_METRIC = "renderer_end_card_shown"
private const val CLOSE_BEFORE_IMPRESSION_METRIC = "renderer_close_before_impression"
private const val REASON_MALFORMED_XML = "malformed_xml"
private const val REASON_VERSION_UNSUPPORTED = "version_unsupported"
private const val REASON_NO_AD = "no_ad"
private const val REASON_EMPTY_VAST = "empty_vast"
private const val REASON_OVERSIZE_ADM = "oversize_adm"
private const val REASON_NO_LINEAR_CREATIVE = "no_linear_creative"
private const val REASON_NO_SUPPORTED_MEDIA = "no_supported_media"
private const val REASON_INVALID_MEDIA_URL = "invalid_media_url"
private const val VAST_WRAPPER_RESOLUTION_METRIC = "renderer_vast_wrapper_resolution"
private const val VAST_WRAPPER_DEPTH_METRIC = "renderer_vast_wrapper_depth"
private const val WRAPPER_RESOLUTION_FAILED = "failed"
private const val WRAPPER_RESOLUTION_RESOLVED = "resolved"
private const val REASON_INITIAL_FAILURE = "initial_load_failure"
private const val REASON_POST_LOAD_FAILURE = "post_load_failure"
private const val NAVIGATION_DENIED_METHOD = "method_renderer_navigation_denied"
private const val EXTERNAL_OPEN_FAILED = "external_open_failed"
private const val FULLSCREEN_CRASH_CLOSE_METRIC = "renderer_fullscreen_crash_close"
private const val FULLSCREEN_REWARD_FORFEIT_METRIC = "fullscreen_reward_forfeit"
private const val REASON_PRESENTATION_FAILURE = "presentation_failure"
private const val REASON_BRIDGE_UNSUPPORTED = "bridge_unsupported"
/**
 * Reason tracked when loadPipeline exceeds LOAD_TIMEOUT.
 */
private const val REASON_LOAD_TIMEOUT = "loading_indicator_timeout"

// ───── OMID friendly-obstruction reasons ─────

private const val FRIENDLY_OBSTRUCTION_CLOSE_REASON = "SDK close button"
private const val FRIENDLY_OBSTRUCTION_COUNTDOWN_REASON = "SDK countdown"
private const val FRIENDLY_OBSTRUCTION_SKIP_REASON = "SDK skip button"
private const val FRIENDLY_OBSTRUCTION_CTA_REASON = "SDK CTA"
private const val FRIENDLY_OBSTRUCTION_VIDEO_TAP_REASON = "SDK video tap surface"
private const val FRIENDLY_OBSTRUCTION_END_CARD_TAP_REASON = "SDK end card tap surface"
