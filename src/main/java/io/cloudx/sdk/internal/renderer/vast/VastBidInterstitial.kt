/*
 * Exposes a VastFullscreenAd through the interstitial adapter API. FullscreenBidAdapterDelegate
 * handles load, show, readiness, TTL and destroy, while the engine listener turns fullscreen
 * events into adapter listener calls. Each terminal event updates the delegate's loaded and
 * terminal flags before the listener is told.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo

import kotlin.time.Duration

internal class VastBidInterstitial(
    context: Context,
    adm: String,
    vastWebView: VastWebView,
    playerConfig: PlayerConfig?,
    omidCreativeInfo: OmidCreativeInfo,
    private val listener: CloudXInterstitialAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    timeProviderService: TimeProviderService,
    ttl: Duration = FullscreenBidAdapterDelegate.FULLSCREEN_AD_TTL,
    createFullscreenAd: (FullscreenAd.Listener) -> FullscreenAd = { engineListener ->
        VastFullscreenAd(context, adm, vastWebView, playerConfig, false, omidCreativeInfo, engineListener, rendererTelemetry)
    },
) : CloudXInterstitialAdapter() {

    // The fullscreen ad is created here with the engine listener, so its callbacks report through
    // this delegate.
    private val delegate: FullscreenBidAdapterDelegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = createFullscreenAd(createFullscreenAdListener()),
        leakedAdsKey = "fullscreen_interstitial_leak",
        ttl = ttl,
        timeProviderService = timeProviderService,
    )

    private fun createFullscreenAdListener() = object : FullscreenAd.Listener {
        override fun onLoad() {
            // Both flags are set before onAdLoaded, so isAdReady already returns true when the
            // listener runs.
            delegate.markTerminalDelivered()
            delegate.markAdLoaded()
            listener.onAdLoaded()
        }

        // A load error clears the loaded state and reports a generic internal error.
        override fun onLoadError() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onShow() {
            listener.onAdDisplayed()
        }

        // A failed show is tracked and clears the loaded state, so isAdReady is false afterwards.
        override fun onShowError() {
            rendererTelemetry.track("fullscreen_interstitial_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onImpression() {
            listener.onAdImpression()
        }

        override fun onClick() {
            listener.onAdClicked()
        }

        override fun onHide() {
            // After hiding, the ad counts as consumed and is no longer ready.
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }

        // Completion has no interstitial listener callback, so it is ignored.
        override fun onComplete() {}
    }

    override fun load(params: CloudXAdapterLoadParams) {
        delegate.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        // A non-null code from show means the ad could not be shown and is reported as an error;
        // null means the show went ahead.
        delegate.show()?.let { code ->
            listener.onAdError(code.toCloudXError())
        }
    }

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun destroy() {
        delegate.destroy()
    }
}
