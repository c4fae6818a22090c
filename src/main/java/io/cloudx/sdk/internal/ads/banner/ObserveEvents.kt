package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Suspends and connects every event of this banner's [AdViewWrapper] to [manager]: impressions,
 * clicks, expand / collapse and the post-load error that restarts the refresh cycle. Each
 * observer runs in its own coroutine, so a slow listener call does not hold back the others; the
 * call returns only when the calling coroutine is cancelled. [impressedBeforeAttach] is the
 * wrapper's impression flag as read before this coroutine was launched: an adopted or reused
 * wrapper that had fired its impression then had its revenue reported already, and it is not
 * dispatched again; an impression fired while the banner is attached is.
 */
internal suspend fun LoadedAd<AdViewWrapper>.observeEvents(manager: AdViewManager, impressedBeforeAttach: Boolean) {
    val banner = this
    // coroutineScope returns only after all five observers end, and cancelling the caller cancels
    // all of them together. An exception thrown in one observer cancels the others and is rethrown
    // here.
    coroutineScope {
        launch { BannerImpressionObserver(manager, banner, impressedBeforeAttach).run() }
        launch { BannerClickObserver(manager, banner).run() }
        launch { manager.observeExpandedEvents(banner) }
        launch { manager.observeCollapsedEvents(banner) }
        launch { manager.restartOnLastError(banner) }
    }
}
