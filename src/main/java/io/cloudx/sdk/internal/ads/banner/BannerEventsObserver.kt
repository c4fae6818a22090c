package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Observes banner events: Impression, Clicked, Hidden, LeftApplication, Expanded.
 * Each subscription launches in a separate coroutine.
 */
internal fun CoroutineScope.observeBannerEvents(
    banner: LoadedAd<AdViewWrapper>,
    manager: AdViewManager,
    impressedBeforeAttach: Boolean
) {

    // Impression
    launch {
        // In case impression was notified before adview present, we wait for first event and set as impressed
        if (impressedBeforeAttach) {
            // Suspends until the banner emits any event, whatever its type, then reports the
            // earlier impression once before normal collection starts.
            banner.wrapper.event.first()
            manager.logger.i("Banner impression")
        }

        // This collector runs after the wait above, so if that first event was itself an
        // Impression, this collector does not see it again unless the flow replays it.
        banner.wrapper.event.collectLatest { adEvent ->
            if (adEvent is AdEvent.Impression) {
                manager.logger.i("Banner impression")
            }
        }
    }

    // Clicked
    launch {
        // Every event type has its own collector on the same flow, so one slow listener call does
        // not hold back the others.
        banner.wrapper.event.collectLatest { adEvent ->
            if (adEvent is AdEvent.Clicked) {
                manager.listener?.onAdClicked(banner.ad)
            }
        }
    }

    // Hidden
    launch {
        banner.wrapper.event.collectLatest { adEvent ->
            if (adEvent is AdEvent.Hidden) {
                manager.logger.i("Banner hidden")
            }
        }
    }

    // LeftApplication
    launch {
        banner.wrapper.event.collectLatest { adEvent ->
            if (adEvent is AdEvent.LeftApplication) {
                manager.logger.i("Banner left application")
            }
        }
    }

    // Expanded
    launch {
        banner.wrapper.event.collectLatest { adEvent ->
            if (adEvent is AdEvent.Expanded) {
                manager.listener?.onAdExpanded(banner.ad)
            }
        }
    }
}
