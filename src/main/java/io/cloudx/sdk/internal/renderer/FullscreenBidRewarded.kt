package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration

/**
 * Rewarded adapter over a fullscreen renderer engine (MRAID or VAST, built by
 * [createFullscreenAd] with its rewarded rules). The engine's completion grants [reward];
 * loading, showing, TTL and readiness are handled by [FullscreenBidAdapterDelegate].
 */
internal class FullscreenBidRewarded(
    private val reward: CloudXReward,
    private val listener: CloudXRewardedAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    timeProviderService: TimeProviderService = TimeProviderService(),
    ttl: Duration = FullscreenBidAdapterDelegate.FULLSCREEN_AD_TTL,
    createFullscreenAd: (FullscreenAd.Listener) -> FullscreenAd,
) : CloudXRewardedAdapter() {

    // The engine's listener reads the delegate, which is safe because callbacks only arrive after
    // construction.
    private val delegate: FullscreenBidAdapterDelegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = createFullscreenAd(createFullscreenAdListener()),
        leakedAdsKey = "fullscreen_rewarded_leak",
        ttl = ttl,
        timeProviderService = timeProviderService,
    )

    private fun createFullscreenAdListener(): FullscreenAd.Listener = object : FullscreenAd.Listener {
        override fun onLoad() {
            // Each terminal callback marks delivery, then updates readiness, then notifies the
            // app. That way isAdReady already reflects the outcome when the app's callback runs.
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

        // A show failure reports the same error code as a load failure; only this path is also
        // counted in telemetry.
        override fun onShowError() {
            rendererTelemetry.track("fullscreen_rewarded_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onImpression() = listener.onAdImpression()

        override fun onClick() = listener.onAdClicked()

        override fun onHide() {
            // Hiding ends readiness, so a shown ad is never reported ready again.
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }

        // The engines send onComplete only when the reward was earned, always before onHide.
        override fun onComplete() = listener.onUserRewarded(reward)
    }

    override fun load(params: CloudXAdapterLoadParams) = delegate.load()

    override fun show(params: CloudXAdapterShowParams) {
        // A non-null result from the delegate goes to the app as an ad error. With null, nothing
        // is reported from here.
        delegate.show()?.let { listener.onAdError(it.toCloudXError()) }
    }

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun destroy() = delegate.destroy()
}
