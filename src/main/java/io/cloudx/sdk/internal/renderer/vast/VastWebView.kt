package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * WebView that drives VAST playback. The harness HTML loads cached media through
 * `https://appassets.androidplatform.net/cloudx-vast/<file>`, which [VastMediaRequestHandler]
 * resolves to files in the app `cacheDir/cloudx_vast/` directory.
 *
 * End-card HTML is loaded into the *same* WebView rather than a new one.
 */
internal class VastWebView(
    context: Context,
    rendererTelemetry: RendererTelemetry,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val isFullscreen: Boolean = true,
) : BaseWebView(context) {

    /** Delay before the OM flush: longer for full-screen players than for other placements. */
    override val omidFlushDelayMs: Long = if (isFullscreen) 3000L else 1000L

    private val logger = CXLogger.forComponent(TAG)

    private val touchTracker = RendererTouchTracker(timeProvider)
    private val webViewClientImpl: VastWebViewClient = VastWebViewClient(
        logger = logger,
        mediaRequestHandler = VastMediaRequestHandler(
            directory = File(context.cacheDir, "cloudx_vast"),
        ),
        destroyUnusableWebView = ::destroy,
        rendererTelemetry = rendererTelemetry,
        touchTracker = touchTracker,
        timeProvider = timeProvider,
    )

    /** Emits true once the page finishes a top-frame load. */
    val isPageLoaded: StateFlow<Boolean> = webViewClientImpl.isPageLoaded

    /**
     * Becomes true when the client reports an error it treats as unrecoverable. loadVideoHtml then
     * fails with lastLoadError.
     */
    val hasUnrecoverableError: StateFlow<Boolean> = webViewClientImpl.hasUnrecoverableError

    /** The error (if any) that caused [hasUnrecoverableError] to fire. */
    val lastLoadError: StateFlow<CloudXError?> = webViewClientImpl.lastLoadError

    init {
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY)
        setHorizontalScrollBarEnabled(false)
        setVerticalScrollBarEnabled(false)

        settings.apply {
            setSupportZoom(false)
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            domStorageEnabled = true
            // File and content access are off because media is reached only through the https
            // asset URL handled by VastMediaRequestHandler.
            allowFileAccess = false
            allowContentAccess = false
            // Autoplay without a user gesture is allowed so the harness can start playback itself.
            mediaPlaybackRequiresUserGesture = false
        }

        setBackgroundColor(Color.BLACK)

        // Observe touches at the WebView boundary.
        installRendererTouchTracking(touchTracker)

        webViewClient = webViewClientImpl
        // The view starts hidden. Revealing it is left to the caller.
        visibility = GONE
    }

    /** Sets the handler for end-card navigations; a non-null handler also resets touch tracking. */
    fun setEndCardNavigationHandler(handler: ((url: String, clickedAtMs: Long) -> Boolean)?) {
        // Clear earlier touches when a handler is installed, so a touch from the video phase is
        // not attributed to an end-card navigation.
        if (handler != null) touchTracker.reset()
        webViewClientImpl.endCardNavigationHandler = handler
    }

    /** Returns true if `WEB_MESSAGE_LISTENER` is supported by the runtime. */
    fun isBridgeSupported(): Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

    /**
     * Register a web message listener that forwards every main-frame message from JS
     * `CloudXVASTBridge.postMessage(json)` to [bridge.postMessage]. Returns `false` if the runtime
     * doesn't support the listener API.
     */
    fun registerBridge(bridge: VastBridge): Boolean {
        if (!isBridgeSupported()) {
            logger.e("WEB_MESSAGE_LISTENER unsupported; VAST playback events cannot reach the SDK")
            return false
        }
        // Only pages served from the app-assets origin can post to the bridge. This is the same
        // origin the harness and the cached media URLs use.
        WebViewCompat.addWebMessageListener(
            this,
            "CloudXVASTBridge",
            setOf("https://appassets.androidplatform.net"),
        ) { _, message, _, isMainFrame, _ ->
            if (!isMainFrame) {
                logger.w("Ignoring VAST bridge message from subframe")
                return@addWebMessageListener
            }
            // Messages with null data are dropped without being forwarded.
            message.data?.let(bridge::postMessage)
        }
        return true
    }

    /**
     * Stage [html] into the WebView and **wait** for the page to finish loading. Returns
     * [CXResult.Success] once the page is loaded, or [CXResult.Failure] when the WebView reports
     * an unrecoverable error.
     */
    suspend fun loadVideoHtml(html: String): CXResult<Unit> = withContext(Dispatchers.Main) {
        try {
            // Mark the load as started before issuing it, so the page-loaded and error flags refer
            // to this load rather than an earlier one.
            webViewClientImpl.markPageLoadStarted()
            loadDataWithDefaultBaseUrl(html)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            logger.e("Failed to load VAST harness HTML: $e")
            return@withContext RendererError
                .LoadCallFailed(rendererName = TAG, cause = e)
                .toCloudXError()
                .toFailure()
        }
        // Wait for whichever flag turns true first. If both are already true, the load counts as a
        // success because `first` is checked before `second`.
        val outcome = webViewClientImpl.isPageLoaded.combine(webViewClientImpl.hasUnrecoverableError) { loaded, unrecoverable ->
            loaded to unrecoverable
        }.first { it.first || it.second }
        if (outcome.first) Unit.toSuccess() else {
            // Prefer the specific error the client recorded. Fall back to a generic unrecoverable
            // error when none was stored.
            val cause = webViewClientImpl.lastLoadError.value
                ?: RendererError.UnrecoverableWebViewError(TAG).toCloudXError()
            cause.toFailure()
        }
    }

    /**
     * Replace the rendered content with the end-card HTML, reusing the same WebView.
     */
    fun loadEndCardHtml(html: String) {
        // Loading into a destroyed WebView is skipped.
        if (isDestroyed) return
        // Reset load timing for the end-card page. Unlike loadVideoHtml, this call does not wait
        // for the page to finish loading.
        webViewClientImpl.clearPageLoadTiming()
        loadDataWithDefaultBaseUrl(html)
    }

    fun startVideo() {
        // The guard makes the call a no-op if the harness has not yet defined window.__cloudxVast.
        runJavaScript("window.__cloudxVast && window.__cloudxVast.start()")
    }

    fun pauseVideo() {
        runJavaScript("window.__cloudxVast && window.__cloudxVast.pause()")
    }

    fun resumeVideo() {
        runJavaScript("window.__cloudxVast && window.__cloudxVast.resume()")
    }

    fun setVideoMuted(muted: Boolean) {
        runJavaScript("window.__cloudxVast && window.__cloudxVast.setMuted($muted)")
    }

    private fun runJavaScript(js: String) {
        // After destroy, script calls become no-ops instead of reaching a torn-down WebView.
        if (isDestroyed) return
        evaluateJavascript(js, null)
    }

    private var isDestroyed = false

    override fun destroy() {
        // Destroy can be called more than once, for example by the client's render-process-gone
        // callback and by the owner. Only the first call reaches super.destroy.
        if (isDestroyed) return
        isDestroyed = true
        super.destroy()
    }

    override fun dispatchTouchEvent(me: MotionEvent?): Boolean {
        DetectTouchUtils.viewOnTouch("io.cloudx.sdk", this, me)
        return super.dispatchTouchEvent(me)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val customOptimization = false
        if (customOptimization) {
            setMeasuredDimension(0, 0)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    companion object {
        const val TAG = "VastWebView"

        /** URL path prefix under which cached media is served by [VastMediaRequestHandler]. */
        const val MEDIA_PATH_PREFIX = "/cloudx-vast/"

        /**
         * Build the URL the harness uses to load a cached media file.
         */
        fun mediaUrlFor(file: File): String =
            "https://appassets.androidplatform.net${MEDIA_PATH_PREFIX}${file.name}"
    }
}
