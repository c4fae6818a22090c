/*
 * Adapts Ixnedor's rewarded video to the CloudX rewarded adapter contract. load checks the server
 * extras and SDK initialization, builds a fresh IxnedorRewardedAd and requests it with or without
 * bid markup. The load listener then sets isReady and reports to the CloudX listener. show needs a
 * ready ad: it arms a reward flag, binds the activity and displays the ad through a listener that
 * turns Ixnedor events into CloudX callbacks, sending the reward on close. The isReady, rewardedAd
 * and hasGrantedReward fields are shared by these calls and the Ixnedor callbacks, so show
 * succeeds only after a load has reported success, and destroy clears that state.
 */
package io.cloudx.adapter.ixnedor

import android.content.Context
import android.os.Bundle

import com.ixnedor.sdk.adsbase.Ad
import com.ixnedor.sdk.adsbase.IxnedorInterstitialAd
import com.ixnedor.sdk.adsbase.IxnedorRewardedAd
import com.ixnedor.sdk.adsbase.adlisteners.AdDisplayListener
import com.ixnedor.sdk.adsbase.adlisteners.AdEventListener
import com.ixnedor.sdk.adsbase.model.AdPreferences

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Bridges one Ixnedor rewarded ad to the CloudX rewarded contract. One instance holds at most one
 * ad, and each load replaces the previous one.
 */
internal class IxnedorRewardedAdapter(
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger
) : CloudXRewardedAdapter() {
    
    /**
     * Replaced on every load that passes validation and cleared by destroy; isAdReady and show
     * both need it to be non-null.
     */
    private var rewardedAd: IxnedorRewardedAd? = null
    /**
     * Set to true only by onReceiveAd in the load listener. It is cleared when a new load starts,
     * when a load fails and on destroy.
     */
    private var isReady = false
    /**
     * Written by the Ixnedor reward callback during show and read in adHidden to decide whether
     * the reward is sent.
     */
    private var hasGrantedReward = false
    
    /**
     * True only between a successful load of the current ad and the next load, failure or destroy.
     */
    override fun isAdReady(): Boolean = isReady && rewardedAd != null
    
    override fun load(params: CloudXAdapterLoadParams) {
        // The id comes from "zone_id", or from "placement_id" when that is missing. A null or
        // empty value stops the load with an invalid-extras error, and no ad object is created.
        val placementId = serverExtras.getIxnedorPlacementId()
        if (placementId.isNullOrEmpty()) {
            logger.e("Ixnedor placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Ixnedor placement ID is null or empty")
            )
            return
        }
        
        // Checked only after the placement id passes. Neither early return touches isReady or
        // rewardedAd.
        if (!Initializer.isInitialized()) {
            logger.e("Ixnedor SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Ixnedor SDK not initialized")
            )
            return
        }
        
        logger.d("Loading rewarded ad for Ixnedor placement: $placementId")
        
        // Reset before the new request, so isAdReady reports false while it is pending, even if an
        // earlier ad had loaded.
        isReady = false
        // Each load creates a new Ixnedor object and drops the previous one without any further
        // calls on it.
        rewardedAd = IxnedorRewardedAd(context)
        val preferences = AdPreferences().apply {
            this.placementId = placementId
            type = Ad.AdType.REWARDED_VIDEO
        }
        
        val loadListener = createLoadListener(placementId)
        
        // Non-empty markup is a bid response and is passed to loadAd as a fourth argument; empty
        // markup uses the three-argument request. Both requests use the rewarded video mode.
        if (adm.isNotEmpty()) {
            logger.d("Loading bidding rewarded with explicit rewarded mode for Ixnedor placement: $placementId")
            rewardedAd?.loadAd(
                IxnedorInterstitialAd.AdMode.REWARDED_VIDEO,
                preferences,
                loadListener,
                adm
            )
        } else {
            rewardedAd?.loadAd(
                IxnedorInterstitialAd.AdMode.REWARDED_VIDEO,
                preferences,
                loadListener
            )
        }
    }
    
    override fun show(params: CloudXAdapterShowParams) {
        val activity = params.activity
        // Falls back to an empty string here only for the log lines.
        val placementId = serverExtras.getIxnedorPlacementId() ?: ""
        
        logger.d("Attempting to show rewarded ad for Ixnedor placement: $placementId")
        
        // Covers an adapter that never loaded, one whose load failed and one that was destroyed.
        // The error goes to the listener and nothing is shown.
        if (!isReady || rewardedAd == null) {
            logger.e("Rewarded ad not ready for Ixnedor placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded or ready to play")
            )
            return
        }
        
        // Set activity context before showing
        rewardedAd?.let { ad ->
            hasGrantedReward = false
            
            // Setup reward listener
            ad.setOnUserRewardedListener {
                logger.d("User rewarded for Ixnedor placement: $placementId")
                // The flag is reset just before this listener is set, so a reward from an earlier
                // showing cannot carry over. Only the flag is set here; the reward itself is sent
                // from adHidden.
                hasGrantedReward = true
            }
            
            ad.setContext(activity)
            // A false return means the display did not start and becomes a display-failed error
            // below. Failures after a successful start arrive through adNotDisplayed instead.
            val success = ad.showAd(createDisplayListener(placementId))
            
            if (!success) {
                logger.e("Rewarded ad failed to show for Ixnedor placement: $placementId")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("[Ixnedor] showAd returned false")
                )
            }
        }
    }
    
    override fun destroy() {
        val placementId = serverExtras.getIxnedorPlacementId()
        logger.d("Destroying rewarded ad for Ixnedor placement: $placementId")
        
        // Nulling the listener silences any Ixnedor callback that arrives after destroy, because
        // every call site uses safe calls.
        isReady = false
        rewardedAd = null
        listener = null
    }
    
    /**
     * The placement id is captured only for log lines. Both callbacks update the shared isReady
     * before they notify CloudX.
     */
    private fun createLoadListener(placementId: String?): AdEventListener {
        return object : AdEventListener {
            override fun onReceiveAd(ad: Ad) {
                logger.d("Rewarded ad loaded for Ixnedor placement: $placementId")
                isReady = true
                listener?.onAdLoaded()
            }
            
            /**
             * The ad may be null; resolveAdError then gives an internal error with the text
             * "Unknown error".
             */
            override fun onFailedToReceiveAd(ad: Ad?) {
                logger.e("Rewarded ad failed to load for Ixnedor placement: $placementId")
                isReady = false
                listener?.onAdError(resolveAdError(ad))
            }
        }
    }
    
    private fun createDisplayListener(placementId: String): AdDisplayListener {
        return object : AdDisplayListener {
            override fun adHidden(ad: Ad) {
                logger.d("Rewarded ad hidden for Ixnedor placement: $placementId")
                // The reward is sent before onAdHidden, so listeners see the reward first.
                // shouldAlwaysRewardUser grants it even when Ixnedor never reported one.
                if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) {
                    listener?.onUserRewarded(reward)
                }
                listener?.onAdHidden()
            }
            
            /**
             * A single Ixnedor display event is reported to CloudX as both a display and an
             * impression, in that order.
             */
            override fun adDisplayed(ad: Ad) {
                logger.d("Rewarded ad displayed for Ixnedor placement: $placementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }
            
            override fun adClicked(ad: Ad) {
                logger.d("Rewarded ad clicked for Ixnedor placement: $placementId")
                listener?.onAdClicked()
            }
            
            override fun adNotDisplayed(ad: Ad) {
                // The reason is logged here and is also included in the message that
                // resolveAdError classifies.
                val reason = ad.notDisplayedReason
                logger.e("Rewarded ad not displayed for Ixnedor placement: $placementId, reason: $reason")
                listener?.onAdError(resolveAdError(ad))
            }
        }
    }
}
