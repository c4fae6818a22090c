/*
 * Loads an MRAID interstitial creative and presents it in a fullscreen activity, reporting each
 * stage to the listener. load() subscribes to clickthroughs and unrecoverable web view errors,
 * fetches the advertising id, builds the manager and viewability tracker, then loads the ad markup
 * and reports success or failure. show() hosts the same web view in MraidAdActivity and reports
 * show, impression, complete and hide around it. Every coroutine runs in one scope, which
 * destroy() cancels before it tears down the tracker, the manager and the web view. The showCalled
 * flag decides whether a web view error is reported as a load error or a show error.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.DEFAULT_CLOSE_BUTTON_DELAY
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class MraidFullscreenAdImpl(
    private val context: Context,
    private val adm: String,
    override var listener: FullscreenAd.Listener?,
    private val advertisingIdProvider: AdvertisingIdProvider,
) : FullscreenAd {

    /**
     * Every collector and coroutine this class starts lives in this scope, so destroy() stops them
     * all with one cancel.
     */
    private val scope = ThreadUtils.createMainScope("MraidFullscreenAd")
    private val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandlerImpl(context)

    /**
     * Set inside show's coroutine before any callback; onError reads it to pick the error
     * callback.
     */
    private var showCalled = false

    private val mraidWebView by lazy {
        MraidWebView(
            context = context,
            placementType = MraidPlacementType.INTERSTITIAL,
            externalLinkHandler = externalLinkHandler,
            rendererTelemetry = NoopRendererTelemetry,
            omidCreativeInfo = OmidCreativeInfo(bidId = null, contentUrl = null),
        )
    }

    private val mraidManager by lazy {
        MraidManager(
            context = context,
            webView = mraidWebView,
            externalLinkHandler = externalLinkHandler,
            listener = createFullscreenMraidManagerListener(),
            placementType = MraidPlacementType.INTERSTITIAL,
            rendererTelemetry = NoopRendererTelemetry,
        )
    }

    /**
     * First access builds the tracker and starts forwarding viewability and exposure changes to
     * the manager until the scope is cancelled.
     */
    private val visibilityTracker by lazy {
        mraidWebView.createViewabilityTracker(scope).apply {
            isViewable.onEach {
                mraidManager.updateViewability(it)
            }.launchIn(scope)
            exposure.onEach {
                mraidManager.updateExposure(it)
            }.launchIn(scope)
        }
    }

    override fun load() {
        mraidWebView.clickthroughEvent.onEach {
            listener?.onClick()
        }.launchIn(scope)

        scope.launch {
            // Suspends until the flag first becomes true, so the error is reported at most once
            // per load.
            mraidWebView.hasUnrecoverableError.first { it }
            onError()
        }

        scope.launch {
            val advertisingInfo = advertisingIdProvider.getAdvertisingId()
            // These bare reads force both lazy values to be created before the HTML loads; without
            // them the manager listener and viewability forwarding would not exist while the
            // creative starts.
            mraidManager
            visibilityTracker
            when (
                mraidWebView.loadHtml(
                    adm,
                    advertisingId = advertisingInfo.advertisingId,
                    isLimitAdTrackingEnabled = advertisingInfo.isLimitAdTrackingEnabled,
                )
            ) {
                is CXResult.Success -> listener?.onLoad()
                is CXResult.Failure -> listener?.onLoadError()
            }
        }
    }

    override fun show() {
        scope.launch {
            showCalled = true
            listener?.run {
                onShow()
                onImpression()
            }
            // The finally block reports complete and hide whether the activity call returns or
            // throws.
            try {
                MraidAdActivity.show(context, MraidPresentation(mraidWebView, {}, DEFAULT_CLOSE_BUTTON_DELAY, false, NoopRendererTelemetry))
            } finally {
                listener?.onComplete()
                listener?.onHide()
            }
        }
    }

    private fun onError() {
        if (showCalled) {
            listener?.onShowError()
        } else {
            listener?.onLoadError()
        }
    }

    override fun destroy() {
        // Cancelling first stops the collectors before the objects they call into are cleaned up.
        scope.cancel()
        visibilityTracker.destroy()
        mraidManager.cleanup()
        mraidWebView.destroy()
    }

    /**
     * Opening a URL counts as a click and an MRAID close dismisses the activity; ready and
     * content-error events are ignored.
     */
    private fun createFullscreenMraidManagerListener() = object : MraidManagerListener {
        override fun onMraidReady() = Unit

        override fun onMraidOpenUrl(url: String) {
            listener?.onClick()
        }

        override fun onMraidContentError(mediaType: String, src: String, error: String) {
        }

        override fun onMraidClose() {
            MraidAdActivity.dismissCurrent()
        }
    }
}
