// Plain stand-in for Google Mobile Ads (not the real SDK), for building and running this project.
package com.google.android.gms.ads.preload

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.ResponseInfo

/**
 * The preloading behind the three preloaders: start fills a buffer of ready ads (one
 * onAdPreloaded each) on the main looper, a poll hands out the oldest and refills its slot, and an
 * emptied buffer reports onAdsExhausted. A blank ad unit id fails the preload.
 */
internal class Preloads<T : Any>(private val create: (String) -> T) {
    private class Entry<T>(val config: PreloadConfiguration, val callback: PreloadCallbackV2) {
        val buffer = ArrayDeque<T>()
    }

    private val main = Handler(Looper.getMainLooper())
    private val entries = HashMap<String, Entry<T>>()

    @Synchronized
    fun start(preloadId: String, config: PreloadConfiguration, callback: PreloadCallbackV2): Boolean {
        if (entries.containsKey(preloadId)) return false
        val entry = Entry<T>(config, callback)
        entries[preloadId] = entry
        main.post {
            if (config.adUnitId.isNullOrBlank()) {
                synchronized(this) { entries.remove(preloadId) }
                callback.onAdFailedToPreload(
                    preloadId,
                    AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "ad unit id is blank", "com.google.android.gms.ads"),
                )
            } else {
                repeat(config.bufferSize.coerceAtLeast(1)) { fill(preloadId, entry) }
            }
        }
        return true
    }

    private fun fill(preloadId: String, entry: Entry<T>) {
        synchronized(this) {
            if (entries[preloadId] !== entry) return
            // Ads are made at once and never fail here, so every fill reports onAdPreloaded, where
            // the real SDK loads over the network.
            entry.buffer.addLast(create(entry.config.adUnitId))
        }
        entry.callback.onAdPreloaded(preloadId, ResponseInfo.create())
    }

    @Synchronized
    fun isAdAvailable(preloadId: String): Boolean = entries[preloadId]?.buffer?.isNotEmpty() == true

    fun pollAd(preloadId: String): T? {
        val entry: Entry<T>
        val ad: T
        synchronized(this) {
            entry = entries[preloadId] ?: return null
            ad = entry.buffer.removeFirstOrNull() ?: return null
        }
        main.post {
            if (synchronized(this) { entry.buffer.isEmpty() }) entry.callback.onAdsExhausted(preloadId)
            fill(preloadId, entry)
        }
        return ad
    }

    @Synchronized
    fun destroy(preloadId: String) {
        entries.remove(preloadId)?.buffer?.clear()
    }
}
