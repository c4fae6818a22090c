/*
 * Relays each click event from the banner wrapper's flow to the manager's listener; run suspends
 * until that flow completes.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.filterIsInstance

/**
 * Forwards a user click to [io.cloudx.sdk.CloudXAdViewListener.onAdClicked].
 */
internal class BannerClickObserver(
    private val manager: AdViewManager,
    private val banner: LoadedAd<AdViewWrapper>,
) {
    suspend fun run() {
        banner.wrapper.event
            .filterIsInstance<AdViewWrapperEvent.Click>()
            .collect { clickEvent ->
                manager.logger.i("Banner clicked by user")
                // With no listener set, the click is still logged but not forwarded.
                manager.listener?.onAdClicked(
                    clickEvent.ad
                )
            }
    }
}
