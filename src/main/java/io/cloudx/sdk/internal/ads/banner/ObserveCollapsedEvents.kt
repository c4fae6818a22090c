/*
 * Relays collapsed events from a loaded banner's wrapper to the manager's listener, logging each
 * one.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.filterIsInstance

/**
 * Suspends and listens to [AdViewWrapper] emitted events.
 * @see AdViewWrapperEvent.Collapsed
 */
internal suspend fun AdViewManager.observeCollapsedEvents(
    banner: LoadedAd<AdViewWrapper>
) {
    // Other event types are skipped; collect suspends until the flow ends or the caller is
    // cancelled.
    banner.wrapper.event
        .filterIsInstance<AdViewWrapperEvent.Collapsed>()
        .collect {
            logger.i("Banner collapsed")
            listener?.onAdCollapsed(it.ad)
        }
}
