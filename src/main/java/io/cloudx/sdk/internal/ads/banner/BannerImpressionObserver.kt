package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import kotlinx.coroutines.flow.filterIsInstance

/**
 * On impression: notifies the coordinator, marks [AdViewManager.currentBannerShown], and
 * dispatches revenue.
 */
internal class BannerImpressionObserver(
    private val manager: AdViewManager,
    private val banner: LoadedAd<AdViewWrapper>,
    private val impressedBeforeAttach: Boolean,
) {
    suspend fun run() {
        // Collects until the coroutine is cancelled, so every impression event on this wrapper is
        // handled, not just the first.
        banner.wrapper.event
            .filterIsInstance<AdViewWrapperEvent.Impression>()
            .collect { impressionEvent ->
                manager.logger.i("Banner impression")
                manager.currentBannerShown = true
                // Coordinator and shown flag update even when revenue is skipped below.
                manager.coordinator.onImpression(banner.ad.networkName, manager.preloadConfig)
                // Revenue is skipped when the ad was already impressed before it was attached.
                if (!impressedBeforeAttach) {
                    AdRevenueDispatcher.dispatch(impressionEvent.ad, manager.revenueListener)
                }
            }
    }
}
