package io.cloudx.adapter.mintegral

import android.content.Context

import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.out.MBBidRewardVideoHandler

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide cache of Mintegral bid handlers, one per placement and unit ID pair, so adapters for
 * the same pair share a handler. Handlers are built with the application context, so a cached
 * handler never holds on to an Activity; entries are kept for the life of the process.
 */
internal object MintegralHandlerCache {

    private val interstitialHandlers = ConcurrentHashMap<String, MBBidNewInterstitialHandler>()
    private val rewardedHandlers = ConcurrentHashMap<String, MBBidRewardVideoHandler>()

    /**
     * Under a race two handlers may be built, but getOrPut on a concurrent map returns the first
     * one stored to every caller.
     */
    fun getOrCreateInterstitialHandler(
        context: Context,
        placementId: String,
        unitId: String
    ): MBBidNewInterstitialHandler =
        interstitialHandlers.getOrPut(key(placementId, unitId)) {
            MBBidNewInterstitialHandler(context.applicationContext, placementId, unitId)
        }

    fun getOrCreateRewardedHandler(
        context: Context,
        placementId: String,
        unitId: String
    ): MBBidRewardVideoHandler =
        rewardedHandlers.getOrPut(key(placementId, unitId)) {
            MBBidRewardVideoHandler(context.applicationContext, placementId, unitId)
        }

    /**
     * Example: placement "p1" with unit "u1" gives "p1:u1". Interstitial and rewarded handlers sit
     * in separate maps, so the same key does not clash.
     */
    private fun key(placementId: String, unitId: String) = "$placementId:$unitId"
}
