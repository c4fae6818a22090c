/*
 * Drives a WebView that plays VAST media: it routes every resource request through a media
 * handler, keeps main-frame navigations out of the WebView, and opens permitted, user-touched
 * links through an external handler. Load state and errors are published as StateFlows: main-frame
 * load failures and renderer crashes set hasUnrecoverableError and lastLoadError, while
 * subresource failures only go to telemetry. Timing works in a fixed order: markPageLoadStarted
 * records a start time and resets the flags, then the first commit-visible callback and the first
 * page-finished callback each report their elapsed time once.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class VastWebViewClient(
    private val logger: CloudXLogger,
    private val mediaRequestHandler: VastMediaRequestHandler,
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry,
    private val touchTracker: RendererTouchTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : WebViewClient() {

    /**
     * Receives the external URL and the last touch time and returns false when opening fails.
     * While it is null, every main-frame navigation is denied without a click-blocked metric.
     */
    var endCardNavigationHandler: ((url: String, touchUptimeMs: Long) -> Boolean)? = null

    /**
     * Set to true in onPageFinished; nothing in this class sets it back to false.
     */
    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded: StateFlow<Boolean> = _isPageLoaded.asStateFlow()

    /**
     * Set by main-frame load errors and by render process loss; nothing here clears it.
     */
    private val _hasUnrecoverableError = MutableStateFlow(false)
    val hasUnrecoverableError: StateFlow<Boolean> = _hasUnrecoverableError.asStateFlow()

    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError: StateFlow<CloudXError?> = _lastLoadError.asStateFlow()

    /**
     * Null means no load is being timed, and both report functions then return without tracking.
     */
    private var pageLoadStartMs: Long? = null
    private var htmlPaintReported = false
    private var htmlLoadReported = false

    /**
     * Must run before the load begins for paint and load times to be emitted. Resetting the flags
     * lets each new load report each metric once.
     */
    fun markPageLoadStarted() {
        pageLoadStartMs = timeProvider.uptimeMillis()
        htmlPaintReported = false
        htmlLoadReported = false
    }

    /**
     * Stops further timing reports but leaves the flags as they are.
     */
    fun clearPageLoadTiming() {
        pageLoadStartMs = null
    }

    /**
     * Main-frame requests go to the handler too; a null result lets the WebView load the request
     * itself.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? = mediaRequestHandler.handle(request)

    // Main-frame navigations never load inside this WebView; permitted ones are handed to the
    // end-card navigation handler to be opened externally.
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // Subframe navigations return false and proceed inside their frame unchecked.
        if (!request.isForMainFrame) return false

        val openExternal = endCardNavigationHandler
        if (openExternal == null) {
            denyNavigation(reason = "disallowed_scheme", clickBlocked = false)
            return true
        }

        // A null result means the policy rejects the URL for external opening.
        val externalUrl = RendererClickUrlPolicy.toExternalUrl(request.url.toString())
        if (externalUrl == null) {
            denyNavigation(reason = "disallowed_scheme", clickBlocked = true)
            return true
        }
        // Without a recorded touch the link counts as lacking user activation.
        if (!touchTracker.wasTouched()) {
            denyNavigation(reason = "user_activation_required", clickBlocked = true)
            return true
        }

        if (!openExternal(externalUrl, touchTracker.lastTouchAtMs())) {
            denyNavigation(reason = "external_open_failed", clickBlocked = true)
        }
        // True is returned even after a failed open, so the WebView never loads the URL itself.
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // This legacy path blocks every navigation, subframes included, with no URL or touch
        // check.
        logger.w("Blocking VAST harness navigation via legacy WebView callback")
        rendererTelemetry.track(
            metricName = "method_renderer_navigation_denied",
            reason = "legacy_callback",
        )
        return true
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        reportHtmlPaint()
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        _isPageLoaded.value = true
        reportHtmlLoad()
        logger.d("onPageFinished")
    }

    fun reportHtmlPaint() {
        val startedAt = pageLoadStartMs ?: return
        if (htmlPaintReported) return

        htmlPaintReported = true
        // Example: start at 1000 ms and now at 1250 ms gives 250 ms; the clamp keeps the reported
        // value at zero or above.
        val elapsedMs = (timeProvider.uptimeMillis() - startedAt).coerceAtLeast(0L)
        rendererTelemetry.track("renderer_html_paint_ms", value = elapsedMs)
    }

    /**
     * Called from onPageFinished and also public, so callers can report it; the flag still allows
     * one report per load.
     */
    fun reportHtmlLoad() {
        val startedAt = pageLoadStartMs ?: return
        if (htmlLoadReported) return

        htmlLoadReported = true
        val elapsedMs = (timeProvider.uptimeMillis() - startedAt).coerceAtLeast(0L)
        rendererTelemetry.track("renderer_html_load_ms", value = elapsedMs)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // The frame flag decides whether the failure is fatal or only tracked.
        handleLoadError(error.description.toString(), request.isForMainFrame, error.errorCode)
    }

    /**
     * The legacy callback carries no frame information, so it is always handled as a main-frame
     * failure, and its error code is not passed on.
     */
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String,
    ) = handleLoadError(description, isMainFrame = true)

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // Main-frame HTTP errors change no state here; only subresource statuses reach telemetry.
        if (request.isForMainFrame) return
        // A 416 answer to a media byte-range probe is not reported as a media load failure.
        if (errorResponse.statusCode == HTTP_RANGE_NOT_SATISFIABLE) {
            logger.d("VAST media range probe answered 416 (ignored for telemetry)")
            return
        }
        logger.e("VAST media subresource HTTP ${errorResponse.statusCode}")
        rendererTelemetry.track(
            metricName = "renderer_media_load_failure",
            errorDomain = "android.webkit.http",
            errorCode = errorResponse.statusCode,
        )
    }

    // Returning true keeps the host app alive after the renderer process is gone; the WebView
    // is unusable from then on and gets destroyed.
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        // The error is stored before the flag is raised, so a collector reacting to the flag
        // already sees the cause.
        _lastLoadError.value = RendererError.RenderProcessGone("VastWebView").toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")
        destroyUnusableWebView()
        return true
    }

    private fun handleLoadError(
        description: String,
        isMainFrame: Boolean,
        errorCode: Int? = null,
    ) {
        if (isMainFrame) {
            // A fixed placeholder stands in for the failing URL instead of the real one.
            _lastLoadError.value = RendererError.MainFrameLoadFailed(
                rendererName = "VastWebView",
                description = description,
                failingUrl = "(vast harness)",
                errorCode = errorCode,
            ).toCloudXError()
            _hasUnrecoverableError.value = true
            logger.e("Main-frame onReceivedError $description")
        } else {
            logger.e("VAST media subresource failed to load: $description")
            rendererTelemetry.track(
                metricName = "renderer_media_load_failure",
                errorDomain = "android.webkit",
                errorCode = errorCode,
            )
        }
    }

    /**
     * Each denial tracks navigation_denied. renderer_click_blocked is added only when clickBlocked
     * is true, which covers every denial in shouldOverrideUrlLoading except a missing handler.
     */
    private fun denyNavigation(reason: String, clickBlocked: Boolean) {
        logger.w("Blocking VAST navigation (reason=$reason)")
        rendererTelemetry.track(
            metricName = "method_renderer_navigation_denied",
            reason = reason,
        )
        if (clickBlocked) {
            rendererTelemetry.track(
                metricName = "renderer_click_blocked",
                reason = reason,
            )
        }
    }

    private companion object {
        const val HTTP_RANGE_NOT_SATISFIABLE = 416
    }
}
