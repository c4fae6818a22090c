/*
 * Receives preload outcomes per preload id: ready, failed with message, or exhausted.
 */
package io.cloudx.adapter.googlecommon

interface PreloadEvents {
    fun onAdPreloaded(preloadId: String)
    fun onAdFailedToPreload(preloadId: String, message: String)

    fun onAdsExhausted(preloadId: String)
}
