/*
 * Exposes an app-open ad that hands all real work to a shared FullscreenAdManager created for the
 * APP_OPEN format. The constructor passes its loader, timeouts, cache, TTL and preload settings
 * straight through, and supplies a mapper that turns app-open wrapper events into generic
 * fullscreen events. The public listener properties keep their own copy of the value and push each
 * assignment into the manager. Every ad method (readiness, extra parameters, load, show, destroy)
 * is a direct pass-through.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * By default caching is off and a fill lives 240,000 ms (four minutes); the default preloadConfig
 * reads the fillTtlMs argument, so a custom TTL reaches both the manager and the preload settings.
 */
internal class AppOpenManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<AppOpenWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    fillTtlMs: Long = 240_000L,
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false, fillTtlMs),
) : CloudXAppOpenAd {

    // The mapper translates each wrapper event into the matching FullscreenAdEvent, keeping the
    // same ad and, for Error, the same error; Load has no branch and falls to else, so it maps to
    // null.
    val fullscreenAdManager = FullscreenAdManager(
        tag = "AppOpenManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.APP_OPEN,
        adLoader = adLoader,
        eventMapper = { appOpenAdWrapperEvent ->
            when (appOpenAdWrapperEvent) {
                is AppOpenWrapperEvent.Show -> FullscreenAdEvent.Show(appOpenAdWrapperEvent.ad)
                is AppOpenWrapperEvent.Click -> FullscreenAdEvent.Click(appOpenAdWrapperEvent.ad)
                is AppOpenWrapperEvent.Hide -> FullscreenAdEvent.Hide(appOpenAdWrapperEvent.ad)
                is AppOpenWrapperEvent.Impression -> FullscreenAdEvent.Impression(appOpenAdWrapperEvent.ad)
                is AppOpenWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(appOpenAdWrapperEvent.ad)
                is AppOpenWrapperEvent.Error -> FullscreenAdEvent.Error(
                    appOpenAdWrapperEvent.ad,
                    appOpenAdWrapperEvent.error,
                )
                else -> null
            }
        },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs,
        cacheEnabledProvider = cacheEnabledProvider,
        fillTtlMs = fillTtlMs,
        fillSourceNotifier = fillSourceNotifier,
        maxConcurrentLoads = maxConcurrentLoads,
        preloadConfig = preloadConfig,
    )

    // Only assignments reach the manager, so the initial null is never pushed to it.
    override var listener: CloudXAppOpenListener? = null
        set(value) {
            field = value
            // Forwarding on every set keeps the manager's listener equal to the value this
            // property's getter returns.
            fullscreenAdManager.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            // Same forwarding as listener, so revenue callbacks come from the manager using the
            // latest assigned value.
            fullscreenAdManager.revenueListener = value
        }

    override fun isAdReady(): Boolean {
        // proxy
        return fullscreenAdManager.isAdReady()
    }

    override fun setExtraParameter(key: String, value: Any?) {
        // proxy
        fullscreenAdManager.setExtraParameter(key, value)
    }

    override fun load() {
        // proxy
        fullscreenAdManager.load()
    }

    // Placement and customData may be null and are forwarded unchanged.
    override fun show(activity: Activity, placement: String?, customData: String?) {
        // proxy
        fullscreenAdManager.show(activity, placement, customData)
    }

    override fun destroy() {
        // proxy
        fullscreenAdManager.destroy()
    }
}
