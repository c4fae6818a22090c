/*
 * Implements the public rewarded-ad API by delegating loading, readiness, showing and teardown to
 * a FullscreenAdManager set up for the REWARDED format. Listener assignments are kept locally and
 * also forwarded to that manager. The event mapper turns wrapper events into generic fullscreen
 * events. Reward events go only to the local rewarded listener.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * When preloadConfig is omitted, its default receives fillTtlMs as its last argument, so a custom
 * fillTtlMs also reaches that default.
 */
internal class RewardedManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<RewardedWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    fillTtlMs: Long = 240_000L,
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false, fillTtlMs)
) : CloudXRewardedAd {

    // The null initializer does not run the setter. This matters because fullscreenAdManager is
    // declared further down and is not yet built when this initializer runs.
    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value
            // Forwarding keeps the manager's listener in step with this one for the events it
            // dispatches itself.
            fullscreenAdManager.listener = value
        }
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.revenueListener = value
        }

    // The mapper yields null for Reward and for any event without a branch, such as Load.
    val fullscreenAdManager = FullscreenAdManager<RewardedWrapper, RewardedWrapperEvent>(
        tag = "RewardedManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.REWARDED,
        adLoader = adLoader,
        eventMapper = { event ->
            when (event) {
                is RewardedWrapperEvent.Show -> FullscreenAdEvent.Show(event.ad)
                is RewardedWrapperEvent.Click -> FullscreenAdEvent.Click(event.ad)
                is RewardedWrapperEvent.Hide -> FullscreenAdEvent.Hide(event.ad)
                is RewardedWrapperEvent.Impression -> FullscreenAdEvent.Impression(event.ad)
                is RewardedWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(event.ad)
                is RewardedWrapperEvent.Error -> FullscreenAdEvent.Error(event.ad, event.error)
                is RewardedWrapperEvent.Reward -> {
                    // The listener is read when the event arrives, so a listener assigned after
                    // load still receives the reward.
                    listener?.onUserRewarded(event.ad, event.reward)
                    null // delivered straight to the rewarded listener
                }

                else -> null
            }
        },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs,
        cacheEnabledProvider = cacheEnabledProvider,
        fillTtlMs = fillTtlMs,
        fillSourceNotifier = fillSourceNotifier,
        maxConcurrentLoads = maxConcurrentLoads,
        preloadConfig = preloadConfig
    )

    override fun isAdReady(): Boolean = fullscreenAdManager.isAdReady()

    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }

    override fun load() = fullscreenAdManager.load()

    // placement and customData pass through unchanged and may be null.
    override fun show(activity: Activity, placement: String?, customData: String?) {
        fullscreenAdManager.show(activity, placement, customData)
    }

    override fun destroy() = fullscreenAdManager.destroy()
}
