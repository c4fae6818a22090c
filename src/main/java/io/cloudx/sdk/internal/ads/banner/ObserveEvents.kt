package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Suspends and connects every event of this banner's [AdViewWrapper] to [manager]: impressions,
 * clicks, expand / collapse and the post-load error that restarts the refresh cycle. Each
 * observer runs in its own coroutine, so a slow listener call does not hold back the others; the
 * call returns only when the calling coroutine is cancelled.
 */
internal suspend fun LoadedAd<AdViewWrapper>.observeEvents(manager: AdViewManager) {
    val banner = this
    // An adopted or reused wrapper may have fired its impression before it was attached here; its
    // revenue was reported then and is not dispatched again.
    val impressedBeforeAttach = banner.wrapper.didFireImpression
    coroutineScope {
        launch { BannerImpressionObserver(manager, banner, impressedBeforeAttach).run() }
        launch { BannerClickObserver(manager, banner).run() }
        launch { manager.observeExpandedEvents(banner) }
        launch { manager.observeCollapsedEvents(banner) }
        launch { manager.restartOnLastError(banner) }
    }
}
