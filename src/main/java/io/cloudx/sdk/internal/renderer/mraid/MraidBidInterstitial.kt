/*
 * Connects the fullscreen engine's callbacks to the interstitial adapter listener and keeps the
 * delegate's load state in step. Engine events reach the listener object below, update the
 * delegate, then go out to the caller's listener. The public adapter methods only forward to the
 * delegate. The load, load error, show error and hide callbacks each mark a terminal delivery
 * first, and only onLoad leaves the ad marked loaded.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlin.time.Duration

/**
 * Interstitial adapter that presents the bid's `adm` as a fullscreen MRAID creative
 * ([MraidFullscreenAd]). Loading, showing, TTL and readiness are handled by
 * [FullscreenBidAdapterDelegate].
 *
 * [createFullscreenAd] builds the fullscreen engine and can be replaced, for example in tests.
 */
internal class MraidBidInterstitial(
    context: Context,
    adm: String,
    mraidWebView: MraidWebView,
    private val listener: CloudXInterstitialAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    closeButtonDelay: Duration,
    timeProviderService: TimeProviderService,
    ttl: Duration = FullscreenBidAdapterDelegate.FULLSCREEN_AD_TTL,
    createFullscreenAd: (FullscreenAd.Listener) -> FullscreenAd = { engineListener ->
        MraidFullscreenAd(context, adm, mraidWebView, closeButtonDelay, engineListener, rendererTelemetry, false)
    },
) : CloudXInterstitialAdapter() {

    // The engine is built with the listener below, whose methods read delegate only when they are
    // called, so the engine must not call back before this assignment completes.
    private val delegate: FullscreenBidAdapterDelegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = createFullscreenAd(createFullscreenAdListener()),
        leakedAdsKey = "fullscreen_interstitial_leak",
        ttl = ttl,
        timeProviderService = timeProviderService,
    )

    private fun createFullscreenAdListener(): FullscreenAd.Listener = object : FullscreenAd.Listener {
        // The ad is marked loaded before the caller hears onAdLoaded, so the delegate's state
        // already matches when the caller reacts.
        override fun onLoad() {
            delegate.markTerminalDelivered()
            delegate.markAdLoaded()
            listener.onAdLoaded()
        }

        override fun onLoadError() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onShow() = listener.onAdDisplayed()

        // Unlike onLoadError, a present failure is also tracked in telemetry; both report
        // ADAPTER_INTERNAL_ERROR to the caller.
        override fun onShowError() {
            rendererTelemetry.track("fullscreen_interstitial_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onImpression() = listener.onAdImpression()

        override fun onClick() = listener.onAdClicked()

        // After a hide the ad is no longer marked loaded, and that is cleared before onAdHidden
        // reaches the caller.
        override fun onHide() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }

        override fun onComplete() {}
    }

    override fun load(params: CloudXAdapterLoadParams) = delegate.load()

    override fun show(params: CloudXAdapterShowParams) {
        // delegate.show() gives an error code when it cannot show, or null; only a non-null code
        // is turned into onAdError.
        delegate.show()?.let { listener.onAdError(it.toCloudXError()) }
    }

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun destroy() = delegate.destroy()
}
