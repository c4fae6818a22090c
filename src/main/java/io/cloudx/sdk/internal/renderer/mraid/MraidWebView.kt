package io.cloudx.sdk.internal.renderer.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.annotation.VisibleForTesting
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.wrapMarkupAsHtmlDocument
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

/**
 * WebView for MRAID creative rendering with hybrid bridge + lifecycle coordination.
 *
 * Builds a runtime script for the configured placement type, installs it via
 * WebViewCompat.addDocumentStartJavaScript for document-start capable systems,
 * and exposes loadHtml() for load state.
 *
 * Exposes StateFlow for lifecycle coordination (isPageLoaded) and SharedFlow
 * for UI events (clickthroughEvent).
 */
@SuppressLint("ViewConstructor")
internal class MraidWebView(
  context: Context,
  private val placementType: MraidPlacementType,
  externalLinkHandler: ExternalLinkHandler,
  private val touchTracker: RendererTouchTracker = RendererTouchTracker(),
  private val mraidJavaScriptBuilder: MraidJavaScriptBuilder = MraidJavaScriptBuilder(context),
  rendererTelemetry: RendererTelemetry,
  omidCreativeInfo: OmidCreativeInfo,
  private val inlineVideoMuteEnabled: Boolean = true,
) : BaseWebView(context) {

  companion object {
    const val TAG = "MraidWebView"

    @VisibleForTesting
    internal val MRAID_ALLOWED_ORIGINS = setOf("https://appassets.androidplatform.net")

    @VisibleForTesting
    internal fun shouldInstallInlineVideoMute(
      placementType: MraidPlacementType,
      inlineVideoMuteEnabled: Boolean,
    ): Boolean = placementType == MraidPlacementType.INLINE && inlineVideoMuteEnabled
  }

  private val logger      = CXLogger.forComponent(TAG)
  private val documentStartScripts = DocumentStartScriptRegistry()
  private val omid = MraidOmidController(
    omidCreativeInfo = omidCreativeInfo,
    omidManager = OmidManager.instance(context),
    sessionFactory = OmidSessionFactory,
    rendererTelemetry = rendererTelemetry,
  )

  // Interstitials get a longer OMID flush window than other placements.
  private val flushDelayMs = if (placementType == MraidPlacementType.INTERSTITIAL) 3_000L else 1_000L

  override val omidFlushDelayMs: Long
    get() = flushDelayMs

  /**
   * ::destroy lets the client tear this view down, for example after an unrecoverable error.
   */
  private val webViewClientImpl = MraidWebViewClient(
    logger = logger,
    externalLinkHandler = externalLinkHandler,
    touchTracker = touchTracker,
    destroyUnusableWebView = ::destroy,
    rendererTelemetry = rendererTelemetry,
  )

  /**
   * True once the WebView's initial document has finished loading.
   * Initial value is false.
   */
  val isPageLoaded: StateFlow<Boolean> = webViewClientImpl.isPageLoaded

  /**
   * True when a main-frame WebView error means loadHtml cannot recover without
   * rebuilding the renderer tree.
   */
  val hasUnrecoverableError: StateFlow<Boolean> = webViewClientImpl.hasUnrecoverableError

  // Last load error reported by the WebViewClient, if any; used by loadHtml on failure.
  val lastLoadError: StateFlow<CloudXError?> = webViewClientImpl.lastLoadError

  private var isDestroyed = false
  private var inlineVideoMuteBridge: InlineVideoMuteBridge? = null

  val clickthroughEvent: SharedFlow<Unit> = webViewClientImpl.clickthroughEvent

  fun registerBridge(bridge: MraidBridge) {
    // Only main-frame messages from the app-assets origin reach the bridge; messages with null
    // data are dropped.
    WebViewCompat.addWebMessageListener(
      this,
      "CloudXMRAIDBridge",
      setOf("https://appassets.androidplatform.net"),
    ) { _, message, _, isMainFrame, _ ->
      if (!isMainFrame) {
        logger.w("Ignoring MRAID bridge message from subframe")
        return@addWebMessageListener
      }
      message.data?.let(bridge::postMessage)
    }
  }

  /**
   * Configure WebView settings and enable JavaScript.
   * Sets up WebViewClient for lifecycle management and click-through detection.
   */
  init {
    scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
    isHorizontalScrollBarEnabled = false
    isVerticalScrollBarEnabled = false

    // WebView setup
    settings.apply {
      // Disable zoom
      setSupportZoom(false)

      // JavaScript
      javaScriptEnabled = true

      // JavaScript window behavior
      javaScriptCanOpenWindowsAutomatically = false

      // Storage
      domStorageEnabled = true

      // Security - disable file and content access
      allowFileAccess = false
      // With file and content access off, the creative can reach only network and app-asset URLs,
      // not local files or providers.
      allowContentAccess = false

      // Media playback
      mediaPlaybackRequiresUserGesture = false
    }

    // Allow transparent pixels to pass through
    setBackgroundColor(0x00000000)

    // Touch tracking is installed before any content loads, so wasTouched and millisSinceLastTouch
    // include every touch on this view.
    installRendererTouchTracking(touchTracker)

    // Set client
    webViewClient = webViewClientImpl

    // The JavaScript interface is added only when the document-start mute script is also
    // installed, since both use the same shouldInstallInlineVideoMute check.
    if (shouldInstallInlineVideoMute(placementType, inlineVideoMuteEnabled)) {
      inlineVideoMuteBridge = InlineVideoMuteBridge(rendererTelemetry).also { bridge ->
        addJavascriptInterface(bridge, "clxInlineVideoMute")
      }
    }

    // Initially hidden.
    visibility = View.GONE
  }

  fun wasTouched(): Boolean = touchTracker.wasTouched()

  /**
   * Returns null when no touch has been recorded.
   */
  fun millisSinceLastTouch(): Long? = touchTracker.millisSinceLastTouch()

  /**
   * Load HTML content into the WebView.
   *
   * State verification via three discrete cases:
   *   1) success resumed only when isPageLoaded flips true;
   *   2) failure resumed when hasUnrecoverableError flips true;
   *   3) any other cancellation aborts the load.
   */
  suspend fun loadHtml(
    html: String,
    advertisingId: String,
    isLimitAdTrackingEnabled: Boolean,
  ): CXResult<Unit> = coroutineScope {
    // All WebView calls below happen on the main thread; the suspend waits on the flows there
    // without blocking it.
    withContext(Dispatchers.Main) {
      // Drop any document-start scripts left from a previous load.
      documentStartScripts.remove()

      // A null registration means document-start injection is unavailable or failed; the load
      // fails with DocumentStartScriptUnsupported instead of running the creative without the
      // MRAID runtime.
      val registration = installDocumentStartScripts(advertisingId, isLimitAdTrackingEnabled)
        ?: return@withContext RendererError.DocumentStartScriptUnsupported(TAG).toCloudXError().toFailure()
      // Stored before loading so destroy() or the next loadHtml can remove these scripts even if
      // the load below throws or never finishes.
      documentStartScripts.replace(registration)

      try {
        val fullHtml = wrapMarkupAsHtmlDocument(html)

        // The page-load state is marked as started before loading, so isPageLoaded and the error
        // flags from the WebViewClient apply to this load.
        webViewClientImpl.markPageLoadStarted()
        // OMID markup is injected into the wrapped document, so it loads in the same call as the
        // creative.
        val fullHtmlWithOmid = omid.injectInto(fullHtml)
        this@MraidWebView.loadDataWithDefaultBaseUrl(fullHtmlWithOmid)
      } catch (e: CancellationException) {
        // CancellationException must propagate per coroutine contract.
        throw e
      } catch (e: Exception) {
        logger.e("Failed to load HTML: $e")
        return@withContext RendererError.LoadCallFailed(TAG, e).toCloudXError().toFailure()
      }

      // Verify outcome via three discrete cases:
      //   1) success — isPageLoaded becomes true
      //   2) failure — hasUnrecoverableError becomes true
      //   3) cancellation — coroutine scope cancelled before either flips
      return@withContext combine(isPageLoaded, hasUnrecoverableError) { loaded, failed ->
        loaded to failed
      }.first { (loaded, failed) -> loaded || failed }.let { (loaded, _) ->
        if (loaded) {
          // The OMID session reacts only after a successful load; on failure this is never called.
          omid.onPageFinished(this@MraidWebView)
          Unit.toSuccess()
        } else {
          (
            lastLoadError.value
              ?: RendererError.UnrecoverableWebViewError(TAG).toCloudXError()
          ).toFailure()
        }
      }
    }
  }

  /**
   * Fire the OMID impression via the renderer-owned OMID session.
   */
  fun fireOmidImpression() {
    omid.fireImpression()
  }

  fun addOmidFriendlyObstruction(
    view: View,
    purpose: FriendlyObstructionPurpose = FriendlyObstructionPurpose.CLOSE_AD,
    reason: String = "SDK close button HTML",
  ) {
    omid.addFriendlyObstruction(view, purpose, reason)
  }

  fun runJavaScript(js: String) {
    // After destroy, scripts are dropped silently instead of reaching a torn-down WebView.
    if (isDestroyed) return
    evaluateJavascript(js, null)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Zero-size measurement path; currently disabled.
    if (false) {
      setMeasuredDimension(0, 0)
      return
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  override fun destroy() {
    // destroy() runs only once. destroyUnusableWebView from the WebViewClient can call it again
    // after the first time, and a second call returns here.
    if (isDestroyed) return
    isDestroyed = true
    try {
      // The inner catch logs any cleanup failure so the finally blocks still finish OMID and
      // destroy the WebView.
      try {
        inlineVideoMuteBridge?.let { bridge ->
          runCatching { removeJavascriptInterface("clxInlineVideoMute") }
          bridge.detach()
        }
        inlineVideoMuteBridge = null
        documentStartScripts.remove()
      } catch (e: Exception) {
        logger.e("Failed to remove document-start scripts", e)
      }
    } finally {
      try {
        // Finish the OMID session before super.destroy() tears down the WebView.
        omid.finish()
      } finally {
        // The nested finally makes sure super.destroy() runs even if omid.finish() throws.
        super.destroy()
      }
    }
  }


  private fun installDocumentStartScripts(
    advertisingId: String,
    lat: Boolean,
  ): DocumentStartScriptRegistration? {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      logger.e("DOCUMENT_START_SCRIPT unsupported; MRAID renderer requires document-start injection")
      return null
    }

    logger.d("Installing MRAID runtime with document-start script injection")
    val registrations = mutableListOf<ScriptHandler>()
    try {
      val runtime = mraidJavaScriptBuilder.build(
        placementType = placementType,
        supportsInlineVideo = true,
        advertisingId = advertisingId,
        lat = lat,
      )
      // The runtime is limited to MRAID_ALLOWED_ORIGINS, the same origin the bridge listener
      // accepts, so frames from other origins never get the runtime.
      registrations += WebViewCompat.addDocumentStartJavaScript(
        this,
        runtime,
        MRAID_ALLOWED_ORIGINS,
      )
      // Install the inline-video auto-mute helper for INLINE placements only.
      if (shouldInstallInlineVideoMute(placementType, inlineVideoMuteEnabled)) {
        registrations += WebViewCompat.addDocumentStartJavaScript(
          this,
          InlineVideoMuteJavaScript.SCRIPT,
          InlineVideoMuteJavaScript.ALLOWED_ORIGINS,
        )
      }
      return DocumentStartScriptRegistration(registrations)
    } catch (t: Exception) {
      // If a later script fails to install, earlier ones are removed so a half-installed runtime
      // is never left behind. Errors during removal are ignored.
      registrations.forEach { script ->
        runCatching { script.remove() }
      }
      logger.e("Failed to install MRAID document-start script", t)
      return null
    }
  }

  /**
   * Override doesn't consume events -- returns super's value to propagate to
   * children. The touch is reported before super, without intercepting the
   * event stream.
   */
  override fun dispatchTouchEvent(me: MotionEvent): Boolean {
    // Each touch is reported before super handles it; the return value is super's own, so the
    // event stream is unchanged.
    DetectTouchUtils.viewOnTouch("io.cloudx.sdk", this, me)
    return super.dispatchTouchEvent(me)
  }
}
