package io.cloudx.adapter.googlecommon

/**
 * One Google fullscreen preloader (interstitial, rewarded or app open) behind a common shape, so
 * the [PreloaderRegistry] can drive every format the same way. Preload ids are ad unit ids.
 */
interface PreloaderFacade {
    /** Starts preloading for [config]; false when Google refused to start it. */
    fun start(config: PreloadConfig, events: PreloadEvents): Boolean

    /**
     * Whether an ad is buffered for [preloadId]. The registry checks this before polling.
     */
    fun isAdAvailable(preloadId: String): Boolean

    /** Takes the next buffered ad, or null when none is ready. */
    fun pollAd(preloadId: String): Any?

    fun destroy(preloadId: String)
}
