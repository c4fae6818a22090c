/*
 * Relays expanded events from a loaded banner's wrapper to the manager's listener, logging each
 * one.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.filterIsInstance

/**
 * Suspends and listens to [AdViewWrapper] emitted events.
 * @see AdViewWrapperEvent.Expanded
 */
internal suspend fun AdViewManager.observeExpandedEvents(
    banner: LoadedAd<AdViewWrapper>
) {
    // Other event types are skipped; collect suspends until the flow ends or the caller is
    // cancelled.
    banner.wrapper.event
        .filterIsInstance<AdViewWrapperEvent.Expanded>()
        .collect {
            logger.i("Banner expanded")
            listener?.onAdExpanded(it.ad)
        }
}
