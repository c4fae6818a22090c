package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.util.CXResult

/**
 * Background creative load for an Optimistic banner fill.
 *
 * Awaits the pending load, activates the banner when it succeeds, and afterwards clears the
 * in-flight state, cancelling the load and destroying the creative when the fill was not
 * deposited and never activated.
 */
internal class OptimisticBannerLoad(
    private val outcome: CXAdLoader.OptimisticOutcome<AdViewWrapper>,
    private val manager: AdViewManager,
    private val banner: LoadedAd<AdViewWrapper>,
) {

    /**
     * The finally block runs on success, failure and coroutine cancellation alike, so the
     * in-flight fields are always cleared when this returns.
     */
    suspend fun run() {
        var activated = false
        try {
            // The cast assumes only Optimistic outcomes reach this class; any other outcome throws
            // here, and the finally block casts again.
            val opt = outcome as CXAdLoader.OptimisticOutcome.Optimistic
            when (val result = opt.pendingLoad.await()) {
                is CXResult.Success -> {
                    manager.logger.i("Optimistic: background creative load resolved; wiring events for real impression")
                    // The banner keeps its wrapper and takes the loaded value as its ad; activated
                    // stays false when activateBanner reports it did not take the banner.
                    activated = manager.activateBanner(banner.copy(ad = result.value))
                }

                is CXResult.Failure -> {
                    manager.logger.w("Optimistic banner background load failed; dropping fill")
                }
            }
        } finally {
            // These fields are cleared before the deposited check, so a later load never sees this
            // fill as still pending.
            manager.inFlightWrapper = null
            manager.inFlightPendingLoad = null
            manager.inFlightAuctionContext = null
            // A deposited fill is owned elsewhere; only an undeposited one is cleaned up here.
            if (!manager.inFlightDeposited) {
                (outcome as CXAdLoader.OptimisticOutcome.Optimistic).pendingLoad.cancel()
                if (!activated) {
                    // Nothing is going to display this creative unless it is the current
                    // banner, so tear it down here.
                    if (manager.currentBanner?.wrapper != banner.wrapper) {
                        // A wrapper that became the current banner is left alone, since destroying
                        // it would tear down the creative on screen.
                        banner.wrapper.destroy()
                    }
                }
            }
        }
    }
}
