/*
 * Shows a Meta Audience Network rewarded video ad through the CloudX rewarded adapter contract.
 * load reads the placement ID from the server extras, creates a RewardedVideoAd and loads it with
 * the bid markup, attaching a listener that forwards Meta events to the CloudX listener. show and
 * isAdReady both require the ad to be loaded and not invalidated. A completion flag decides
 * whether closing grants the reward, and a second flag makes sure hidden is reported at most once.
 * destroy releases the ad and drops the listener, so any later callback reaches nobody.
 */
package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdExtendedListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

internal class MetaRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXRewardedAdapter() {

    private var ad: RewardedVideoAd? = null
    /**
     * Set by whichever of the close or Activity-destroyed callbacks fires first; it is never
     * reset, so hidden is reported at most once per adapter instance.
     */
    private val onAdHiddenCalled = AtomicBoolean(false)
    /**
     * Set only when the video completes and read only on close; it is never reset.
     */
    private val hasGrantedReward = AtomicBoolean(false)

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getMetaPlacementId(serverExtras)
        // Fails before any ad is created, so ad stays null and a later show reports not ready
        // rather than expired.
        if (placementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Meta placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading rewarded ad for Meta placement: $placementId")
        
        ad = RewardedVideoAd(context, placementId)
        
        // Check if ad is already loaded
        if (ad?.isAdLoaded == true && ad?.isAdInvalidated == false) {
            logger.d("Rewarded ad already loaded for Meta placement: $placementId")
            listener?.onAdLoaded()
            return
        }
        
        // Takes a non-null local, so the builder chain below needs no safe calls.
        val adView = ad ?: return
        // The listener is built per load and captures the placement ID only for log messages; the
        // bid markup makes this a bidding load rather than a plain placement load.
        val adConfig: RewardedVideoAd.RewardedVideoAdLoadConfigBuilder =
            adView.buildLoadAdConfig()
                .withAdListener(createRewardedAdListener(placementId))
                .withBid(adm)

        adView.loadAd(adConfig.build())
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = getMetaPlacementId(serverExtras)
        logger.d("Attempting to show rewarded ad for Meta placement: $placementId")

        // Three outcomes: loaded and valid shows the ad; loaded but invalidated reports expired;
        // anything else, including a null ad, reports not ready.
        if (ad?.isAdLoaded == true && ad?.isAdInvalidated == false) {
            logger.d("Showing rewarded ad for Meta placement: $placementId")
            ad?.show()
        } else {
            if (ad?.isAdLoaded == true) {
                logger.w("Rewarded ad invalidated for Meta placement: $placementId")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                        "Rewarded ad is invalidated"
                    )
                )
            } else {
                logger.w("Rewarded ad not ready to show for Meta placement: $placementId")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                        "Rewarded ad is not loaded"
                    )
                )
            }
        }
    }

    override fun isAdReady(): Boolean {
        // A null ad, before load or after destroy, counts as not ready.
        return ad?.let { it.isAdLoaded && !it.isAdInvalidated } ?: false
    }

    override fun destroy() {
        val placementId = getMetaPlacementId(serverExtras)
        logger.d("Destroying rewarded ad for Meta placement: $placementId")

        // Clean up the ad
        ad?.destroy()
        ad = null
        listener = null
    }

    private fun createRewardedAdListener(placementId: String?): RewardedVideoAdExtendedListener {
        return object : RewardedVideoAdExtendedListener {
            override fun onAdLoaded(ad: Ad?) {
                logger.d("Rewarded ad loaded successfully for Meta placement: $placementId")
                listener?.onAdLoaded()
            }

            override fun onError(ad: Ad?, adError: AdError?) {
                logger.e("Rewarded ad error for Meta placement $placementId with error: ${adError?.errorMessage} (${adError?.errorCode})")
                listener?.onAdError(adError.toCloudXError())
            }

            override fun onAdClicked(ad: Ad?) {
                logger.d("Rewarded ad clicked for Meta placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onRewardedVideoClosed() {
                logger.d("Rewarded ad closed for Meta placement: $placementId")
                // If close fires and the Activity-destroyed fallback fires afterwards, the first
                // call flips the flag from false to true and reports; the second finds it true and
                // does nothing.
                if (onAdHiddenCalled.compareAndSet(false, true)) {
                    // Grant reward if user earned it or always reward is enabled
                    if (hasGrantedReward.get() || serverExtras.shouldAlwaysRewardUser()) {
                        logger.d("Rewarded user for Meta placement: $placementId")
                        listener?.onUserRewarded(reward)
                    }
                    listener?.onAdHidden()

                }
            }

            override fun onRewardedVideoCompleted() {
                logger.d("Rewarded ad completed for Meta placement: $placementId")
                hasGrantedReward.set(true)
            }

            override fun onLoggingImpression(ad: Ad?) {
                logger.d("Rewarded ad impression logged for Meta placement: $placementId")
                // One Meta impression is reported to CloudX as both displayed and impression, in
                // that order.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onRewardedVideoActivityDestroyed() {
                logger.d("Rewarded ad Activity destroyed for Meta placement: $placementId")
                // Fallback for onRewardedVideoClosed()
                if (onAdHiddenCalled.compareAndSet(false, true)) {
                    listener?.onAdHidden()
                }
            }
        }
    }
}
