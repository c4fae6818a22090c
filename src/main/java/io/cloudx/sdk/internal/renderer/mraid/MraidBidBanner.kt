/*
 * Renders an MRAID ad markup string as an inline banner and reports its lifecycle to the adapter
 * listener. load checks the markup's UTF-8 size, gets the advertising id, loads the HTML into the
 * MRAID web view, and reports either loaded or error. The init block passes viewability and
 * exposure to the MRAID manager, and on the first qualified impression it fires the displayed and
 * impression callbacks. After a successful load, a watcher turns a later unrecoverable web view
 * error into an ad error. destroy stops the collectors, tears down the tracker, manager and web
 * view in that order, then cancels the scope.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.view.View
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The factory defaults build a real MraidManager and a tracker on the web view. The manager's
 * listener captures adapterListener and logger, which are already set when the manager is created.
 */
internal class MraidBidBanner(
    context: Context,
    placementType: MraidPlacementType,
    private val adm: String,
    private val adapterListener: CloudXAdViewAdapterListener,
    private val mraidWebView: MraidWebView,
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val rendererTelemetry: RendererTelemetry,
    externalLinkHandler: ExternalLinkHandler,
    createMraidManager: (MraidManagerListener) -> MraidManager = { mraidListener ->
        MraidManager(
            context,
            mraidWebView,
            externalLinkHandler,
            mraidListener,
            placementType,
            rendererTelemetry = rendererTelemetry
        )
    },
    createVisibilityTracker: (scope: CoroutineScope) -> ViewabilityTracker = { scope ->
        mraidWebView.createViewabilityTracker(scope)
    }
) : CloudXAdViewAdapter() {

    companion object {
        private const val TAG = "MraidBidBanner"
        private val logger = CXLogger.forComponent(TAG)
    }

    // Every coroutine and collector in this class runs in this scope, and destroy cancels it last.
    private val scope: CoroutineScope = ThreadUtils.createMainImmediateScope(TAG)

    // Stops a second destroy and keeps the post-load watcher from reporting an error after
    // teardown.
    @Volatile
    private var destroyed: Boolean = false
    // Set just before the listener gets loaded or error, so destroy can tell whether the banner
    // ended without either.
    @Volatile
    private var terminalDelivered: Boolean = false
    private val mraidManager = createMraidManager(createMraidManagerListener())
    private val visibilityTracker = createVisibilityTracker(scope)

    init {
        scope.launch {
            // first() suspends until one qualified impression, then the coroutine ends, so the
            // three calls below run at most once per banner.
            visibilityTracker.qualifiedImpression.first()

            mraidWebView.fireOmidImpression()
            adapterListener.onAdDisplayed()
            adapterListener.onAdImpression()
        }
        // Each viewability change goes to the MRAID manager until destroy cancels the collectors.
        visibilityTracker.isViewable
            .onEach { viewable -> mraidManager.updateViewability(viewable) }
            .launchIn(scope)

        visibilityTracker.exposure
            .onEach { exposure -> mraidManager.updateExposure(exposure) }
            .launchIn(scope)
    }


    override fun load(params: CloudXAdapterLoadParams) {
        // Counts UTF-8 bytes, not characters, so a two-byte character adds 2 to the size.
        val admByteSize = adm.toByteArray(Charsets.UTF_8).size
        // When rejected, the error text calls a 0-byte markup empty and reports any other
        // rejection as over 8388608 bytes.
        if (trackAdmSizeRejection(rendererTelemetry, admByteSize)) {
            terminalDelivered = true
            adapterListener.onAdError(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                    if (admByteSize == 0) {
                        "MRAID banner adm is empty."
                    } else {
                        "MRAID banner adm exceeds 8388608 bytes."
                    }
                )
            )
            return
        }

        // Clicks are forwarded only after the size check passes.
        mraidWebView.clickthroughEvent
            .onEach { adapterListener.onAdClicked() }
            .launchIn(scope)

        scope.launch {
            // Fetched first because loadHtml needs both the id and the limit-ad-tracking flag.
            val advData = advertisingIdProvider.getAdvertisingId()

            when (val loadResult = mraidWebView.loadHtml(adm, advData.advertisingId, advData.isLimitAdTrackingEnabled)) {
                is CXResult.Success -> {
                    rendererTelemetry.track(
                        "renderer_creative_size_bytes",
                        value = admByteSize.toLong()
                    )
                    rendererTelemetry.track("renderer_load_success")
                    terminalDelivered = true
                    adapterListener.onAdLoaded(mraidWebView)
                    // The view is shown only after the listener has received it as loaded.
                    mraidWebView.visibility = View.VISIBLE
                    // Started only after success, so a failed initial load is reported once,
                    // through the Failure branch.
                    observePostLoadError()
                }

                is CXResult.Failure -> {
                    logger.w(
                        "MRAID banner load failed: ${loadResult.error.formattedMessage}",
                        loadResult.error.cause
                    )
                    emitRendererFailure(
                        rendererTelemetry = rendererTelemetry,
                        error = loadResult.error,
                        event = "renderer_load_failed",
                        reason = "initial_load_failure"
                    )
                    terminalDelivered = true
                    adapterListener.onAdError(loadResult.error)
                }
            }
        }
    }

    private fun observePostLoadError(): Job {
        return scope.launch {
            // Skips false values and resumes on the first true.
            mraidWebView.hasUnrecoverableError.first { it }
            if (destroyed) return@launch

            // Uses the web view's last recorded error when there is one, and falls back to a
            // generic unrecoverable-error value otherwise.
            val error = mraidWebView.lastLoadError.value
                ?: RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError()
            logger.w(
                "MRAID banner WebView failed after load: ${error.formattedMessage}",
                error.cause
            )
            emitRendererFailure(
                rendererTelemetry = rendererTelemetry,
                error = error,
                event = "renderer_render_failed",
                reason = "post_load_failure"
            )
            terminalDelivered = true
            // This can follow onAdLoaded, so a banner may get loaded and then error.
            adapterListener.onAdError(error)
        }
    }

    // Synchronized together with the destroyed flag, so only the first call does any work.
    @Synchronized
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        // Reaching teardown without loaded or error being delivered counts as a leak.
        if (!terminalDelivered) {
            rendererTelemetry.track("method_renderer_banner_leak")
        }

        // Cancel all child coroutines (launchIn collectors) synchronously
        scope.coroutineContext.cancelChildren()

        // The nested finally blocks still run manager cleanup and web view destroy when an earlier
        // step throws.
        scope.launch {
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
            // Runs when teardown completes, with or without an exception, so the scope ends only
            // after all three steps.
            scope.cancel()
        }
    }

    private fun createMraidManagerListener(): MraidManagerListener {
        return object : MraidManagerListener {
            /**
             * An MRAID open-URL request counts as a click, separate from the web view's
             * clickthrough events.
             */
            override fun onMraidOpenUrl(url: String) {
                adapterListener.onAdClicked()
            }

            override fun onMraidReady() {
                // Banner load callback is invoked in load().
            }

            override fun onMraidClose() {
                // No-op for inline banner.
            }

            override fun onMraidOrientationProperties(
                allowOrientationChange: Boolean,
                forceOrientation: String
            ) {
                // No-op for inline banner.
            }

            override fun onMraidContentError(mediaType: String, src: String, error: String) {
                // Content errors never fail the banner: image errors are logged as optional
                // assets, and all other types are logged as failures the ad survives.
                if (mediaType == "image" || mediaType == "image-source") {
                    logger.w("Banner MRAID optional asset failed to load ($mediaType): $src ($error)")
                } else {
                    logger.w(
                        "Banner MRAID reported content load failure without failing the ad " +
                            "($mediaType): $src ($error)"
                    )
                }
            }
        }
    }

}
