// Plain stand-in for Google Mobile Ads (not the real SDK), for building and running this project.
package com.google.android.gms.ads.appopen

import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration
import com.google.android.gms.ads.preload.Preloads

object AppOpenAdPreloader {
    private val preloads = Preloads { adUnitId -> AppOpenAd(adUnitId) }

    @JvmStatic
    fun start(preloadId: String, config: PreloadConfiguration, callback: PreloadCallbackV2): Boolean =
        preloads.start(preloadId, config, callback)

    @JvmStatic
    fun isAdAvailable(preloadId: String): Boolean = preloads.isAdAvailable(preloadId)

    @JvmStatic
    fun pollAd(preloadId: String): AppOpenAd? = preloads.pollAd(preloadId)

    @JvmStatic
    fun destroy(preloadId: String) = preloads.destroy(preloadId)
}
