package io.cloudx.sdk.internal.renderer.mraid

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.ViewExposure
import io.cloudx.sdk.internal.common.ViewScreenGeometry
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.toLogUrlSummary
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Coordinates the MRAID runtime on the main thread.
 *
 * The manager owns the state machine and decides when the creative may receive
 * `markReady`. Renderer readiness only means the hosted creative finished loading.
 * Actual mraid ready waits until the manager has sent the default position
 * via [updatePositions].
 *
 * Also tracks exposure / viewability / audio volume, forwards bridge calls from
 * the WebView's JavaScript to the listener, reports creative content errors to the
 * host, and releases its resources via [cleanup].
 */
internal class MraidManager(
    private val context: Context,
    private val webView: MraidWebView,
    private val externalLinkHandler: ExternalLinkHandler,
    private val listener: MraidManagerListener,
    private val placementType: MraidPlacementType = MraidPlacementType.INLINE,
    private val scope: CoroutineScope = ThreadUtils.createMainScope("MraidManager"),
    mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val rendererTelemetry: RendererTelemetry,
) : MraidBridgeHandler {
    private val logger: CloudXLogger = CXLogger.forComponent("MraidManager")
    private val bridge: MraidBridge = MraidBridge(this, { webView }, mainHandler, rendererTelemetry)

    private val _state = MutableStateFlow(MraidState.LOADING)
    val state: StateFlow<MraidState> = _state.asStateFlow()

    private val creativeReadyGate = CreativeReadyGate()
    private val cachedSignals = CachedMraidSignals()
    /** Whether `markReady` has been sent to the creative. */
    val isCreativeReady: StateFlow<Boolean> = creativeReadyGate.creativeReadySent

    private val audioVolumeTracker = AudioVolumeTracker(context, mainHandler) { volume ->
        runMraidInternalJavaScript("onAudioVolumeChange", volume.toString())
    }

    private var hasSentDefaultPosition = false
    private var lastPushedScreenSizeDp: Pair<Int, Int>? = null
    private var positionLayoutListener: View.OnLayoutChangeListener? = null

    /**
     * Last size sent to the creative, in dp. Dedupes the JS `onSizeChange` event
     * (and the inline `setMaxSize` update) so it only fires when the size changes.
     */
    private var lastSentPositionSizeDp: Pair<Int, Int>? = null

    // Pushes updated screen metrics to the creative on configuration changes.
    private val screenMetricsCallback = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            pushScreenMetrics()
        }

        override fun onLowMemory() {
            // no cache to trim
        }
    }

    init {
        webView.registerBridge(bridge)
        observeWebViewLoad()
        context.registerComponentCallbacks(screenMetricsCallback)
    }

    private fun observeWebViewLoad() {
        scope.launch {
            webView.isPageLoaded.collect { loaded ->
                if (loaded) {
                    markRendererLoadComplete()
                }
            }
        }
    }

    /**
     * The host page and creative finished loading in the WebView.
     * Transitions LOADING → DEFAULT, flushes deferred observables, notifies listeners,
     * then marks renderer-side creative prep as complete so markReady can fire once sizing is valid.
     */
    private fun markRendererLoadComplete() {
        // Page-load emissions can repeat; this guard makes the LOADING to DEFAULT transition and
        // the onMraidReady callback happen only once.
        if (_state.value != MraidState.LOADING) return

        // The creative is not told about DEFAULT here because its ready event has not fired yet.
        updateState(MraidState.DEFAULT, updateJavaScript = false)

        // Push position/size and replay cached viewability and exposure signals.
        updatePositionsWhenLaidOut()
        // Signals that arrived while LOADING were cached but may have reached a page without the
        // mraid object; replaying them here delivers them once it exists.
        cachedSignals.lastViewability?.let { updateViewability(it) }
        cachedSignals.lastExposure?.let { updateExposure(it) }

        listener.onMraidReady()
        // Marked after the position push above, so when that push succeeded the call below is the
        // one that fires markReady; otherwise updatePositions fires it later.
        creativeReadyGate.markRendererPrepared()
        fireCreativeReadyEventIfReady()

        logger.d("MRAID renderer load complete")
    }

    private fun updateState(newState: MraidState, updateJavaScript: Boolean = true) {
        _state.value = newState
        if (updateJavaScript) {
            // Pass the state value as a JavaScript string literal.
            runMraidInternalJavaScript("onStateChange", toJavaScriptArgument(newState.value))
        }

        logger.d("State changed to $newState")
    }

    /**
     * Caches the MRAID viewability, forwards it to the creative and starts or
     * stops audio volume tracking accordingly.
     */
    fun updateViewability(viewable: Boolean) {
        cachedSignals.lastViewability = viewable
        runMraidInternalJavaScript("onViewableChange", viewable.toString())
        updateAudioVolumeTracking(viewable)
    }

    fun updateExposure(exposure: ViewExposure) {
        cachedSignals.lastExposure = exposure
        runMraidInternalJavaScript("onExposureChange", exposure.toJavaScriptArgument(displayDensity()))
    }

    /** Falls back to 1 when the reported display density is not positive. */
    private fun displayDensity(): Float = context.resources.displayMetrics.density.takeIf { it > 0f } ?: 1f

    private fun updatePositionsWhenLaidOut() {
        if (hasValidPositionSize()) {
            updatePositions()
        }

        // Only one listener is ever registered; repeat calls just attempt an immediate update.
        if (positionLayoutListener != null) {
            return
        }

        val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (hasValidPositionSize()) {
                updatePositions()
            }
        }
        webView.addOnLayoutChangeListener(layoutListener)
        positionLayoutListener = layoutListener
    }

    private fun updatePositions() {
        // MRAID positions and sizes are in dp. Use actual display density to convert
        // from physical pixels (WebView measurements) to dp.
        val density = displayDensity()

        // On-screen footprint of the WebView, accounting for axis-aligned rotation.
        val location = IntArray(2)
        webView.getLocationOnScreen(location)
        val footprint =
            ViewScreenGeometry.screenFootprintOf(
                location,
                webView.width,
                webView.height,
                ViewScreenGeometry.totalAxisAlignedRotationOf(webView) ?: 0,
            )
        // Uniform division by density keeps both position and size in dp.
        val currentX = (footprint.left / density).toInt()
        val currentY = (footprint.top / density).toInt()
        val widthDp = (webView.width / density).toInt()
        val heightDp = (webView.height / density).toInt()

        val positionSizeDp = widthDp to heightDp

        // Check size changes before updating lastSentPositionSize
        val isFirstLayout = lastSentPositionSizeDp == null
        val hasSizeChanged = positionSizeDp != lastSentPositionSizeDp

        // The default position is sent at most once per manager lifetime (until cleanup resets the
        // flag), so later layouts only move the current position. markReady is gated on this flag,
        // so it must be set before fireCreativeReadyEventIfReady runs below.
        if (!hasSentDefaultPosition) {
            hasSentDefaultPosition = true
            runMraidInternalJavaScript("setDefaultPosition", "$currentX, $currentY, $widthDp, $heightDp")
        }

        runMraidInternalJavaScript("setCurrentPosition", "$currentX, $currentY, $widthDp, $heightDp")

        // Inline ads use the WebView size as maxSize, updated whenever the size changes.
        if (placementType == MraidPlacementType.INLINE && hasSizeChanged) {
            val maxWidthDp = widthDp
            val maxHeightDp = heightDp
            runMraidInternalJavaScript("setMaxSize", "$maxWidthDp, $maxHeightDp")
        }

        // Fire size change event only if size changed and not on first layout.
        if (!isFirstLayout && hasSizeChanged) {
            val widthInDp = positionSizeDp.first
            val heightInDp = positionSizeDp.second
            runMraidInternalJavaScript("onSizeChange", "$widthInDp, $heightInDp")
        }
        lastSentPositionSizeDp = positionSizeDp

        fireCreativeReadyEventIfReady()
    }

    /**
     * Detached or zero-sized views would report a meaningless screen location and a zero size, so
     * no position is sent for them.
     */
    private fun hasValidPositionSize(): Boolean =
        webView.isAttachedToWindow && webView.width > 0 && webView.height > 0

    private fun updateAudioVolumeTracking(viewable: Boolean) {
        // Volume tracking does not start while LOADING; a viewable signal cached then is replayed
        // after load, which starts it.
        if (viewable && _state.value != MraidState.LOADING) {
            audioVolumeTracker.start()
        } else if (!viewable) {
            audioVolumeTracker.stop()
            // A null volume tells the creative the level is unknown while the ad is not viewable.
            runMraidInternalJavaScript("onAudioVolumeChange", "null")
        }
    }

    private fun removePositionLayoutListener() {
        positionLayoutListener?.let(webView::removeOnLayoutChangeListener)
        positionLayoutListener = null
    }

    private fun runMraidInternalJavaScript(method: String, arguments: String = "") {
        // Every call is guarded in JavaScript, so calls made before the mraid script is present
        // are silently dropped rather than throwing. The arguments string is inserted verbatim, so
        // string values must already be JavaScript literals.
        webView.runJavaScript("if(window.mraid&&window.mraid._internal&&window.mraid._internal.$method){window.mraid._internal.$method($arguments);}")
    }

    /**
     * Fires `mraid._internal.markReady()` when the renderer has reported
     * [markRendererLoadComplete] and the default position has been sent.
     * Gated by [creativeReadyGate] so it is dispatched only once.
     */
    private fun fireCreativeReadyEventIfReady() {
        // Requires both renderer preparation and the default position; the gate also refuses once
        // markReady has been sent.
        if (!creativeReadyGate.canFire(hasSentDefaultPosition)) return

        // Marked sent before dispatching so a re-entrant layout cannot send markReady twice.
        creativeReadyGate.markCreativeReadySent()

        runMraidInternalJavaScript("markReady")
    }

    /** Emits an `onError(msg, action)` to the creative. */
    private fun reportMraidError(
        message: String,
        action: String,
    ) {
        runMraidInternalJavaScript("onError", "${toJavaScriptArgument(message)}, ${toJavaScriptArgument(action)}")
    }

    override fun onOpen(url: String) {
        logger.d("mraid.open(${url.toLogUrlSummary()})")
        val externalUrl =
            RendererClickUrlPolicy.toExternalUrl(url)
                ?: run {
                    logger.w("Blocking mraid.open() with unsupported URL (${url.toLogUrlSummary()})")
                    denyOpen("disallowed_scheme", "Unsupported URL")
                    return
                }
        // Checked after the URL policy, so a disallowed URL is reported as a scheme denial even
        // without a touch.
        if (!webView.wasTouched()) {
            logger.w("Blocking mraid.open() without user touch")
            denyOpen("user_activation_required", "Open requires a user click")
            return
        }
        // Click telemetry and the host callback happen only when the handler reports success; a
        // failure is reported to the creative as an open error.
        externalLinkHandler(externalUrl).fold(
            onSuccess = {
                trackWebViewClick(rendererTelemetry, externalUrl, webView.millisSinceLastTouch())
                listener.onMraidOpenUrl(externalUrl)
            },
            onFailure = { e ->
                logger.e("Failed to open external URL (${externalUrl.toLogUrlSummary()})", e)
                rendererTelemetry.track("method_renderer_mraid_open_denied", "external_open_failed")
                reportMraidError("Failed to open URL", "open")
            },
        )
    }

    private fun denyOpen(
        reason: String,
        message: String,
    ) {
        rendererTelemetry.track("method_renderer_mraid_open_denied", reason)
        rendererTelemetry.track("renderer_click_blocked", reason)
        // Report error back to frontend
        reportMraidError(message, "open")
    }

    override fun onClose() {
        logger.d("mraid.close()")
        handleCreativeDismiss(
            rejectMetric = "method_renderer_mraid_close_rejected",
            rejectMessage = "Close is not supported",
            action = "close",
        )
    }

    override fun onUnload() {
        logger.d("mraid.unload()")
        handleCreativeDismiss(
            rejectMetric = "method_renderer_mraid_unload_rejected",
            rejectMessage = "Unload is not supported",
            action = "unload",
        )
    }

    /**
     * `mraid.close()` and `mraid.unload()` share the same controller-side
     * substrate: inline placements reject the call while interstitials forward
     * to the host. [rejectMetric] + [rejectMessage] + [action] drive the inline
     * rejection path (telemetry + `mraid.onError` ack); the interstitial path
     * just trips the host dismiss callback.
     */
    private fun handleCreativeDismiss(
        rejectMetric: String,
        rejectMessage: String,
        action: String,
    ) {
        when (placementType) {
            MraidPlacementType.INLINE -> {
                rendererTelemetry.track(rejectMetric)
                reportMraidError(rejectMessage, action)
            }
            MraidPlacementType.INTERSTITIAL -> listener.onMraidClose()
        }
    }

    override fun onContentError(
        mediaType: String,
        src: String,
        error: String,
    ) {
        val safeSrc = src.toLogUrlSummary()
        // Image failures are logged as warnings only; every media type is still counted in
        // telemetry and passed to the listener with the unshortened src.
        if (mediaType == "image" || mediaType == "image-source") {
            logger.w(
                "Optional creative asset failed to load, but the ad can usually still render: " +
                    "mediaType=$mediaType, src=$safeSrc, errorLength=${error.length}",
            )
        } else {
            logger.e("Creative content error: mediaType=$mediaType, src=$safeSrc, errorLength=${error.length}")
        }
        rendererTelemetry.track("renderer_media_load_failure")
        listener.onMraidContentError(mediaType, src, error)
    }

    override fun onSetOrientationProperties(
        allowOrientationChange: Boolean,
        forceOrientation: String,
    ) {
        logger.d(
            "mraid.setOrientationProperties(allowOrientationChange=$allowOrientationChange, " +
                "forceOrientation=$forceOrientation)",
        )
        when (placementType) {
            MraidPlacementType.INLINE -> {
                logger.d("setOrientationProperties ignored for inline placement")
            }
            MraidPlacementType.INTERSTITIAL -> {
                listener.onMraidOrientationProperties(allowOrientationChange, forceOrientation)
            }
        }
    }

    override fun onUnsupportedFeature(feature: String) {
        // Creative called an MRAID feature this renderer doesn't support.
        // Track telemetry keyed by the feature; other features are ignored.
        val metricName =
            when (feature) {
                "expand" -> "renderer_mraid_expand_error"
                "resize" -> "renderer_mraid_resize_error"
                "useCustomClose" -> "method_renderer_mraid_custom_close_ignored"
                else -> return
            }
        logger.d("Unsupported MRAID feature invoked by creative: $feature ($placementType)")
        rendererTelemetry.track(metricName, placementType.value)
    }

    /**
     * Releases MRAID resources: unregisters callbacks, notifies the creative,
     * stops audio tracking, resets cached state and cancels the scope.
     */
    fun cleanup() {
        logger.d("Cleaning up MRAID manager")
        context.unregisterComponentCallbacks(screenMetricsCallback)
        // dispose and the final viewability and exposure signals are sent while the bridge still
        // runs, before the scope is cancelled.
        runMraidInternalJavaScript("dispose")
        // Also stops volume tracking and sends a null volume; the explicit stop below is repeated
        // regardless.
        updateViewability(false)
        updateExposure(ViewExposure.none)
        audioVolumeTracker.stop()
        removePositionLayoutListener()
        creativeReadyGate.reset()
        hasSentDefaultPosition = false
        lastPushedScreenSizeDp = null
        lastSentPositionSizeDp = null
        cachedSignals.reset()
        // The creative is not sent the HIDDEN state; only the host-side flow changes.
        updateState(MraidState.HIDDEN, updateJavaScript = false)
        scope.cancel()
    }

    private fun pushScreenMetrics() {
        val density = displayDensity()
        val currentScreenSize = currentScreenSizeDp(density)
        // Configuration changes that leave the window size unchanged, such as a locale change,
        // push nothing.
        if (currentScreenSize == lastPushedScreenSizeDp) {
            return
        }
        lastPushedScreenSizeDp = currentScreenSize

        val screenWidthDp = currentScreenSize.first
        val screenHeightDp = currentScreenSize.second

        runMraidInternalJavaScript("setScreenSize", "$screenWidthDp, $screenHeightDp")

        // Interstitials use the whole screen as max size; inline max size follows the WebView size
        // in updatePositions.
        if (placementType == MraidPlacementType.INTERSTITIAL) {
            runMraidInternalJavaScript("setMaxSize", "$screenWidthDp, $screenHeightDp")
        }

        logger.d("Screen metrics updated after configuration change: ${screenWidthDp}x${screenHeightDp}dp")
    }

    private fun currentScreenSizeDp(density: Float): Pair<Int, Int> {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // API 30 and later report the current window bounds, which may be smaller than the display
        // in multi-window mode.
        if (Build.VERSION.SDK_INT >= 30) {
            val bounds = windowManager.currentWindowMetrics.bounds
            return (bounds.width() / density).toInt() to (bounds.height() / density).toInt()
        }

        @Suppress("DEPRECATION")
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay?.getRealMetrics(metrics) ?: metrics.setTo(context.resources.displayMetrics)
        return (metrics.widthPixels / density).toInt() to (metrics.heightPixels / density).toInt()
    }
}
