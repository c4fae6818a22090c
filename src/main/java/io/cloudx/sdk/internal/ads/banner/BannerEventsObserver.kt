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
            banner.events.adEvents.first()
            manager.adLoadListener.onAdImpression()
        }

        // This collector runs after the wait above, so if that first event was itself an
        // Impression, this collector does not see it again unless the flow replays it.
        banner.events.adEvents.collectLatest { adEvent ->
            if (adEvent is AdEvent.Impression) {
                manager.adLoadListener.onAdImpression()
            }
        }
    }

    // Clicked
    launch {
        // Every event type has its own collector on the same flow, so one slow listener call does
        // not hold back the others.
        banner.events.adEvents.collectLatest { adEvent ->
            if (adEvent is AdEvent.Clicked) {
                manager.adLoadListener.onAdClicked()
            }
        }
    }

    // Hidden
    launch {
        banner.events.adEvents.collectLatest { adEvent ->
            if (adEvent is AdEvent.Hidden) {
                manager.adLoadListener.onAdHidden()
            }
        }
    }

    // LeftApplication
    launch {
        banner.events.adEvents.collectLatest { adEvent ->
            if (adEvent is AdEvent.LeftApplication) {
                manager.adLoadListener.onAdLeftApplication()
            }
        }
    }

    // Expanded
    launch {
        banner.events.adEvents.collectLatest { adEvent ->
            if (adEvent is AdEvent.Expanded) {
                manager.adLoadListener.onAdExpanded()
            }
        }
    }
}
