/*
 * Adapts Google's static interstitial, rewarded and app-open preloaders to PreloaderFacade. Each
 * factory passes the matching preloader's start, isAdAvailable, pollAd and destroy as lambdas into
 * one shared class. That class builds the PreloadConfiguration and relays Google's preload
 * callbacks to the registry's PreloadEvents. The ad unit id serves as the preload id for every
 * call, so start and the later polls must use the same id.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.appopen.AppOpenAdPreloader
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration
import com.google.android.gms.ads.rewarded.RewardedAdPreloader

import io.cloudx.adapter.googlecommon.PreloadConfig
import io.cloudx.adapter.googlecommon.PreloadEvents
import io.cloudx.adapter.googlecommon.PreloaderFacade

/**
 * A [PreloaderFacade] over one of Google's static fullscreen preloaders; the four operations are
 * that preloader's own. The preload id is the ad unit id.
 */
private class GooglePreloaderFacade(
    private val startFn: (String, PreloadConfiguration, PreloadCallbackV2) -> Boolean,
    private val isAvailableFn: (String) -> Boolean,
    private val pollFn: (String) -> Any?,
    private val destroyFn: (String) -> Unit,
) : PreloaderFacade {

    override fun start(config: PreloadConfig, events: PreloadEvents): Boolean {
        // The configuration carries the ad unit id, an AdMob or Ad Manager request picked by the
        // placement type, and the buffer size from PreloadConfig.
        val configuration = PreloadConfiguration.Builder(config.adUnitId)
            .setAdRequest(adSource(config.type).request())
            .setBufferSize(config.bufferSize)
            .build()
        // Only the preload id and the error message are forwarded; the response info of a
        // preloaded ad is dropped.
        val callback = object : PreloadCallbackV2() {
            override fun onAdPreloaded(preloadId: String, responseInfo: ResponseInfo?) {
                events.onAdPreloaded(preloadId)
            }

            override fun onAdFailedToPreload(preloadId: String, adError: AdError) {
                events.onAdFailedToPreload(preloadId, adError.message)
            }

            override fun onAdsExhausted(preloadId: String) {
                events.onAdsExhausted(preloadId)
            }
        }
        // Google's boolean is returned as it is; PreloaderRegistry keeps the ad unit only when it
        // is true.
        return startFn(config.adUnitId, configuration, callback)
    }

    override fun isAdAvailable(preloadId: String): Boolean = isAvailableFn(preloadId)

    /**
     * Typed as Any, so one facade shape covers all three ad classes.
     */
    override fun pollAd(preloadId: String): Any? = pollFn(preloadId)

    override fun destroy(preloadId: String) = destroyFn(preloadId)
}

/**
 * Every call creates a new facade, but its calls go to static methods keyed by ad unit id, so two
 * facades of one format reach the same preloads.
 */
internal fun interstitialPreloaderFacade(): PreloaderFacade = GooglePreloaderFacade(
    startFn = { id, configuration, callback -> InterstitialAdPreloader.start(id, configuration, callback) },
    isAvailableFn = { InterstitialAdPreloader.isAdAvailable(it) },
    pollFn = { InterstitialAdPreloader.pollAd(it) },
    destroyFn = { InterstitialAdPreloader.destroy(it) },
)

internal fun rewardedPreloaderFacade(): PreloaderFacade = GooglePreloaderFacade(
    startFn = { id, configuration, callback -> RewardedAdPreloader.start(id, configuration, callback) },
    isAvailableFn = { RewardedAdPreloader.isAdAvailable(it) },
    pollFn = { RewardedAdPreloader.pollAd(it) },
    destroyFn = { RewardedAdPreloader.destroy(it) },
)

internal fun appOpenPreloaderFacade(): PreloaderFacade = GooglePreloaderFacade(
    startFn = { id, configuration, callback -> AppOpenAdPreloader.start(id, configuration, callback) },
    isAvailableFn = { AppOpenAdPreloader.isAdAvailable(it) },
    pollFn = { AppOpenAdPreloader.pollAd(it) },
    destroyFn = { AppOpenAdPreloader.destroy(it) },
)
