/*
 * Wires the MRAID web view's callbacks into observable state, load-time telemetry and guarded
 * external navigation. Callers call markPageLoadStarted before a load, and onPageCommitVisible and
 * onPageFinished then report paint and load durations at most once each for that load.
 * Render-process loss and main-frame load errors set lastLoadError and hasUnrecoverableError.
 * Render-process loss also calls destroyUnusableWebView. A main-frame navigation is opened
 * externally only when RendererClickUrlPolicy yields an external URL and the touch tracker reports
 * a touch, and a successful open emits on clickthroughEvent.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.toLogUrlSummary
import io.cloudx.sdk.internal.renderer.trackWebViewClick

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

internal class MraidWebViewClient(
    private val logger: CloudXLogger,
    private val externalLinkHandler: ExternalLinkHandler,
    private val touchTracker: RendererTouchTracker,
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry,
    private val timeProvider: TimeProviderService = TimeProviderService(),
): WebViewClient() {
    /**
     * Null until markPageLoadStarted runs, and while null both report methods return without
     * tracking, so a load that was not marked records no duration.
     */
    private var pageLoadStartMs: Long? = null
    /**
     * These two flags are reset by markPageLoadStarted, so each metric is tracked at most once per
     * marked load even if a callback fires again.
     */
    private var htmlPaintReported = false
    private var htmlLoadReported = false

    /**
     * Records when the page load started so we can calculate in onPageCommitVisible/onPageFinished.
     */
    fun markPageLoadStarted() {
        // The start and end times both come from the same uptime clock used in the report methods.
        pageLoadStartMs = timeProvider.uptimeMillis()
        htmlPaintReported = false
        htmlLoadReported = false
    }

    /**
     * Set true by the first onPageFinished and never reset in this class, not even by
     * markPageLoadStarted.
     */
    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded = _isPageLoaded.asStateFlow()


    /**
     * Set by render-process loss and by main-frame errors, and never cleared here.
     */
    private val _hasUnrecoverableError = MutableStateFlow(false)
    val hasUnrecoverableError = _hasUnrecoverableError.asStateFlow()

    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError = _lastLoadError.asStateFlow()

    /**
     * One extra buffer slot lets tryEmit run from the callback without suspending. While a
     * collector has not yet taken a pending click, a further click is not delivered, and with no
     * collector the event is not kept.
     */
    private val _clickthroughEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val clickthroughEvent = _clickthroughEvent.asSharedFlow()

    /**
     * Called when the first content is painted on screen via [WebViewClient.onPageCommitVisible].
     */
    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        reportHtmlPaint()
    }

    /**
     * Called on page load finished; marks the page as loaded and reports the load time.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        _isPageLoaded.value = true
        reportHtmlLoad()
        logger.d("onPageFinished ${url.toLogUrlSummary()}")
    }

    fun reportHtmlPaint() {
        // For example, a start of 1000 ms and a current uptime of 1250 ms are tracked as 250.
        // coerceAtLeast keeps the value at 0 or more.
        val startMs = pageLoadStartMs ?: return
        if (htmlPaintReported) return
        htmlPaintReported = true
        rendererTelemetry.track(
            "renderer_html_paint_ms",
            value = (timeProvider.uptimeMillis() - startMs).coerceAtLeast(0L),
        )
    }

    fun reportHtmlLoad() {
        val startMs = pageLoadStartMs ?: return
        if (htmlLoadReported) return
        htmlLoadReported = true
        rendererTelemetry.track(
            "renderer_html_load_ms",
            value = (timeProvider.uptimeMillis() - startMs).coerceAtLeast(0L),
        )
    }

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail
    ): Boolean {
        // The error is stored before the flag is set, so an observer that sees the flag as true
        // already finds the matching error.
        _lastLoadError.value = RendererError.RenderProcessGone(rendererName = "MraidWebView").toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")
        // This runs after the state has been recorded, so observers can tell why the view was torn
        // down.
        destroyUnusableWebView()
        // Return true to tell the system that we handled this, preventing a crash
        // As render process already gone, nothing to render now.
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        // The legacy callback has no request, so the failure is treated as main frame, and its
        // errorCode is not forwarded, leaving the code null.
        handleLoadError(description, failingUrl, isMainFrame = true)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        handleLoadError(
            description = error.description.toString(),
            failingUrl = request.url.toString(),
            isMainFrame = request.isForMainFrame,
            errorCode = error.errorCode,
        )
    }

    private fun handleLoadError(
        description: String,
        failingUrl: String,
        isMainFrame: Boolean,
        errorCode: Int? = null,
    ) {
        // Each main-frame failure replaces whatever error was stored earlier.
        if (isMainFrame) {
            _lastLoadError.value = RendererError.MainFrameLoadFailed(
                rendererName = "MraidWebView",
                description = description,
                failingUrl = failingUrl,
                errorCode = errorCode
            ).toCloudXError()
            _hasUnrecoverableError.value = true
            logger.e("Main-frame onReceivedError $description (${failingUrl.toLogUrlSummary()})")
        } else {
            // Sub-resource failures (e.g. a tracking pixel or broken image) do not break the primary HTML
            // document, so the ad is usually still usable; [lastLoadError] is left untouched and only
            // telemetry is recorded.
            logger.w("Optional creative subresource failed to load, but the ad can usually still render: $description (${failingUrl.toLogUrlSummary()})")
            rendererTelemetry.track(
                "renderer_subresource_failure",
                errorDomain = "android.webkit",
                errorCode = errorCode,
            )
        }
    }

    /**
     * Only main-frame navigations are handled. URLs that [RendererClickUrlPolicy] does not turn into
     * external URLs are blocked, as is any navigation without a user touch; allowed URLs are opened
     * through [externalLinkHandler] and reported as a click.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Returning false lets the WebView load sub-frame navigations itself without any policy or
        // touch check.
        if (!request.isForMainFrame) return false
        val url = request.url.toString()
        // A null result means the policy rejected the URL.
        val external = RendererClickUrlPolicy.toExternalUrl(url)
        if (external == null) {
            logger.w(
                "Blocking renderer navigation with unsupported URL (${url.toLogUrlSummary()})"
            )
            rendererTelemetry.track("method_renderer_navigation_denied", "disallowed_scheme")
            rendererTelemetry.track("renderer_click_blocked", "disallowed_scheme")
            return true
        }
        // The scheme check runs first, so an unsupported URL without a touch is counted as
        // disallowed_scheme, not user_activation_required.
        if (!touchTracker.wasTouched()) {
            logger.w("Blocking renderer navigation without user touch (${url.toLogUrlSummary()})")
            rendererTelemetry.track("method_renderer_navigation_denied", "user_activation_required")
            rendererTelemetry.track("renderer_click_blocked", "user_activation_required")
            return true
        }
        // Only a successful open counts as a click and emits clickthroughEvent. A failure is
        // logged and tracked as denied.
        externalLinkHandler(external).fold(
            onSuccess = {
                trackWebViewClick(rendererTelemetry, external, touchTracker.millisSinceLastTouch())
                _clickthroughEvent.tryEmit(Unit)
            },
            onFailure = {
                logger.e("Failed to open external URL (${external.toLogUrlSummary()})", it)
                rendererTelemetry.track("method_renderer_navigation_denied", "external_open_failed")
            },
        )
        // Every main-frame path returns true, so the WebView itself never follows a main-frame
        // navigation.
        return true
    }

    /**
     * Legacy navigation callback: always blocks navigation.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Blocks without consulting the URL policy or the touch tracker.
        logger.w("Blocking MRAID navigation via legacy WebView callback")
        rendererTelemetry.track("method_renderer_navigation_denied", "legacy_callback")
        return true
    }
}
