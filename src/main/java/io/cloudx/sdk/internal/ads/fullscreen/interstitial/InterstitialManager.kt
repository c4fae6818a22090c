/*
 * Wraps one FullscreenAdManager as the public interstitial interface for a single ad unit. Every
 * constructor argument except the event mapper is handed straight to that manager when this object
 * is built. By default there is no cache, no fill-source notifier, maxConcurrentLoads is 0, and
 * the preload config takes fillTtlMs as its only non-fixed value. Listeners, loads, shows and
 * teardown all go through the manager, which keeps every piece of ad state.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * Interstitial facade over one [FullscreenAdManager]: it only maps the interstitial wrapper
 * events onto the shared fullscreen events; every call is forwarded.
 */
internal class InterstitialManager(
    private val adUnitId: String,
    private val cxAdLoader: AdLoader<InterstitialWrapper>,
    adShowConfirmationTimeoutMillis: Int = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS.toInt(),
    cacheEnabledProvider: () -> Boolean = { false },
    fillTtlMs: Long = FullscreenAdManager.DEFAULT_FILL_TTL_MS,
    notifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false, fillTtlMs),
) : CloudXInterstitialAd {

    // Created once per instance, so every call made on this object reaches the same manager. The
    // Int show-confirmation timeout is widened with toLong before it is passed on.
    private val fullscreenAdManager = FullscreenAdManager<InterstitialWrapper, InterstitialWrapperEvent>(
        tag = "InterstitialManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.INTERSTITIAL,
        adLoader = cxAdLoader,
        eventMapper = { event ->
            when (event) {
                is InterstitialWrapperEvent.Show -> FullscreenAdEvent.Show(event.ad)
                is InterstitialWrapperEvent.Click -> FullscreenAdEvent.Click(event.ad)
                is InterstitialWrapperEvent.Hide -> FullscreenAdEvent.Hide(event.ad)
                is InterstitialWrapperEvent.Impression -> FullscreenAdEvent.Impression(event.ad)
                is InterstitialWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(event.ad)
                is InterstitialWrapperEvent.Error -> FullscreenAdEvent.Error(event.ad, event.error)
                // Load completion is reported by the loader, not from the event stream.
                is InterstitialWrapperEvent.Load -> null
            }
        },
        showConfirmationTimeoutMs = adShowConfirmationTimeoutMillis.toLong(),
        cacheEnabledProvider = cacheEnabledProvider,
        fillTtlMs = fillTtlMs,
        fillSourceNotifier = notifier,
        maxConcurrentLoads = maxConcurrentLoads,
        preloadConfig = preloadConfig,
    )

    override var listener: CloudXInterstitialListener? = null
        set(value) {
            // Kept in the field for the getter; the manager dispatches the callbacks.
            field = value
            fullscreenAdManager.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            // Setting null clears the manager's revenue listener as well, so revenue callbacks
            // stop reaching the old listener.
            field = value
            fullscreenAdManager.revenueListener = value
        }

    // Readiness is read from the manager on each call; nothing is cached here.
    override fun isAdReady(): Boolean = fullscreenAdManager.isAdReady()

    // Extra parameters are stored only by the manager.
    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }

    override fun load() {
        fullscreenAdManager.load()
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        fullscreenAdManager.show(activity, placement, customData)
    }

    // This class owns no scope or job of its own, so destroying the manager is the whole teardown.
    override fun destroy() {
        fullscreenAdManager.destroy()
    }
}
