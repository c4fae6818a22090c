/*
 * Connects a Unity Ads rewarded ad to the CloudX rewarded adapter contract. load checks that the
 * SDK is initialized and that serverExtras has a placement ID, then requests an ad with the bid
 * markup. A successful load stores the ad in rewardedAd, which isAdReady reads and show uses.
 * During show, Unity callbacks become listener calls, and the reward is decided at completion from
 * a per-show flag or the shouldAlwaysRewardUser extra. destroy drops both the ad and the listener.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.LoadConfiguration
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.RewardedAd
import com.unity3d.ads.RewardedShowListener
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Unity Ads rewarded adapter.
 */
class UnityAdsRewardedAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String
) : CloudXRewardedAdapter() {

    /**
     * Set only by a successful load and cleared by expiry or destroy; null means not ready, and a
     * new load replaces any earlier ad.
     */
    private var rewardedAd: RewardedAd? = null

    private fun getMediationInfo(): MediationInfo {
        // A new instance is built for each load and carries the sdkVersion passed to the
        // constructor.
        return MediationInfo(
            "cloudx",
            sdkVersion,
            "4.20.1.0"
        )
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Unity Ads SDK must be initialized before loading
        if (!UnityAds.isInitialized()) {
            // The error goes to the listener instead of being thrown, so callers hear of it the
            // same way as any other load failure.
            logger.e("Unity Ads SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Unity Ads SDK not initialized")
            )
            return
        }

        val placementId = serverExtras.getUnityAdsPlacementId()
        // A missing key reads as null from the Bundle, so an absent ID and a blank ID both end
        // here.
        if (placementId.isNullOrEmpty()) {
            logger.e("Unity Ads placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Unity Ads placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading rewarded ad for Unity Ads placement: $placementId")

        val loadConfig = LoadConfiguration.Builder(placementId)
            .withAdMarkup(adm)
            .withMediationInfo(getMediationInfo())
            .build()

        RewardedAd.load(loadConfig, object : LoadListener<RewardedAd> {
            override fun onAdLoaded(ad: RewardedAd?, error: UnityAdsError?) {
                // Success needs a non-null ad and no error; any other mix, including an ad that
                // comes with an error, is treated as a failure.
                if (ad != null && error == null) {
                    logger.d("Rewarded ad loaded for Unity Ads placement: $placementId")
                    rewardedAd = ad

                    // Set up ad expiration listener
                    ad.setOnAdExpired {
                        // Clearing the reference makes isAdReady return false and makes show
                        // report not-ready instead of playing an expired ad.
                        logger.d("Rewarded ad expired for Unity Ads placement: $placementId")
                        rewardedAd = null
                    }

                    listener?.onAdLoaded()
                } else {
                    logger.e("Rewarded ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                    // If Unity gives no error object, the code falls back to a generic internal
                    // error so the listener still hears of the failure.
                    listener?.onAdError(
                        error?.toCloudXError() ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                            "[Unity Ads] Unknown load error"
                        )
                    )
                }
            }
        })
    }

    override fun show(params: CloudXAdapterShowParams) {
        val ad = rewardedAd
        if (ad == null) {
            logger.w("Rewarded ad not ready to show")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad is not loaded or ready to play"
                )
            )
            return
        }

        logger.d("Showing rewarded ad")

        val showConfig = ShowConfiguration.Builder().build()

        ad.show(params.activity, showConfig, object : RewardedShowListener {
            // Each show call creates a new listener object, so the flag starts at false and a
            // reward from one show cannot carry into the next.
            private var hasGrantedReward = false

            override fun onStarted(ad: RewardedAd) {
                logger.d("Rewarded ad shown")
                // Display and impression are both reported from the single start callback.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onClicked(ad: RewardedAd) {
                logger.d("Rewarded ad clicked")
                listener?.onAdClicked()
            }

            override fun onCompleted(ad: RewardedAd, state: ShowFinishState) {
                logger.d("Rewarded ad completed, state: $state, hasGrantedReward: $hasGrantedReward")

                when {
                    // The reward is granted here, not in onRewarded; for example, a skipped ad
                    // that never fired onRewarded gets nothing unless serverExtras sets
                    // shouldAlwaysRewardUser.
                    hasGrantedReward || serverExtras.shouldAlwaysRewardUser() -> {
                        listener?.onUserRewarded(reward)
                    }
                    else -> {
                        // For skipped ads or incomplete ads, don't grant reward
                    }
                }
                // Sent on every completion, whether or not a reward was given.
                listener?.onAdHidden()
            }

            override fun onFailed(ad: RewardedAd, error: UnityAdsError) {
                logger.e("Rewarded ad failed to show: ${error.message}")
                listener?.onAdError(error.toCloudXError())
            }

            override fun onRewarded(ad: RewardedAd) {
                logger.d("Rewarded ad user earned reward")
                // This only records the grant; onCompleted turns it into the listener call.
                hasGrantedReward = true
            }
        })
    }

    override fun isAdReady(): Boolean {
        return rewardedAd != null
    }

    override fun destroy() {
        logger.d("Destroying rewarded ad")
        rewardedAd = null
        // With the listener null, callbacks from a load or show still in progress reach no one,
        // since every call site uses a safe call.
        listener = null
    }
}
