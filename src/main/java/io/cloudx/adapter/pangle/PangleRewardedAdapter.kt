/*
 * Adapts Pangle rewarded ads to the CloudX rewarded adapter contract. load validates the placement
 * ID from serverExtras, sets mediation user data on PAGConfig and requests an ad from the bid's
 * adm; the load listener stores the ad in rewardedAd and notifies the CloudX listener. show
 * attaches a new interaction listener per showing, which records whether Pangle confirmed the
 * reward and, on dismissal, pays the reward passed to the constructor before reporting the ad
 * hidden. destroy raises isDestroyed and clears the ad and listener, after which SDK callbacks are
 * ignored or reach a null listener.
 */
package io.cloudx.adapter.pangle

import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

/**
 * Pangle Rewarded Ad Adapter
 *
 * Loads the ad for the Pangle placement using the adm from the bid response.
 *
 * STATE MANAGEMENT & LIFECYCLE:
 * - Load path: adLoadListener -> onAdLoaded, onError
 * - Show path: adInteractionListener -> onAdShowed, onAdClicked, onUserEarnedReward,
 *   onUserEarnedRewardFail, onAdDismissed
 */
internal class PangleRewardedAdapter(
  private val adUnitId: String,
  private val serverExtras: Bundle,
  private val adm: String,
  private val reward: CloudXReward,
  @Volatile private var listener: CloudXRewardedAdapterListener?,
  private val logger: CloudXLogger
) : CloudXRewardedAdapter() {

  /**
   * Checked only in onAdLoaded, so an ad that finishes loading after destroy is never stored.
   */
  @Volatile
  private var isDestroyed = false

  /**
   * Written on load success and read on the main thread in show and isAdReady, hence volatile;
   * cleared only by destroy.
   */
  @Volatile
  private var rewardedAd: PAGRewardedAd? = null

  override val loadThreadRequirement: CloudXAdapterThreadRequirement =
    CloudXAdapterThreadRequirement.BACKGROUND

  override val showThreadRequirement: CloudXAdapterThreadRequirement =
    CloudXAdapterThreadRequirement.MAIN

  override fun load(params: CloudXAdapterLoadParams) {
    val placementId = getPanglePlacementId(serverExtras)

    // An invalid ID ends the load with ADAPTER_INVALID_SERVER_EXTRAS before any Pangle call.
    if (placementId.isNullOrEmpty()) {
      val error = "Pangle placement ID is null or empty for ad unit: $adUnitId"
      logger.e(error)
      listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(error))
      return
    }

    logger.d("Loading rewarded ad for Pangle placement: $placementId (adUnit: $adUnitId)")

    // Pass mediation user data to Pangle
    PAGConfig.setUserData(pangleMediationUserData())

    // Create rewarded ad load request
    val request = PAGRewardedRequest().apply {
      setAdString(adm)  // Set adm from bid response
    }

    // Load rewarded ad using Pangle SDK
    PAGRewardedAd.loadAd(placementId, request, createLoadListener(placementId))
  }

  override fun show(params: CloudXAdapterShowParams) {
    val placementId = getPanglePlacementId(serverExtras)
    logger.d("Attempting to show rewarded ad for Pangle placement: $placementId")

    // Local copy so a destroy between the null check and ad.show cannot cause a null dereference.
    val ad = rewardedAd

    if (ad == null) {
      logger.w("Rewarded ad not ready to show for Pangle placement: $placementId")
      listener?.onAdError(
        CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
          "Rewarded ad is not loaded or ready to play"
        )
      )
      return
    }

    // Set up interaction listener
    ad.setAdInteractionListener(createInteractionListener(placementId))

    // Show the rewarded ad
    logger.d("Showing rewarded ad for Pangle placement: $placementId")
    ad.show(params.activity)
  }

  override fun isAdReady(): Boolean {
    return rewardedAd != null
  }

  /**
   * Raising the flag first stops a pending onAdLoaded from re-storing an ad; nulling the listener
   * silences every later callback, including reward delivery.
   */
  override fun destroy() {
    logger.d("Destroying rewarded ad")
    isDestroyed = true
    rewardedAd?.setAdInteractionListener(null)
    rewardedAd = null
    this.listener = null
  }

  private fun createLoadListener(placementId: String) = object : PAGRewardedAdLoadListener {
    override fun onAdLoaded(ad: PAGRewardedAd?) {
      // Without this guard a load completing after destroy would put an ad back into the cleared
      // field.
      if (isDestroyed) {
        return
      }

      if (ad == null) {
        logger.e("Rewarded ad loaded but ad object is null for placement: $placementId")
        listener?.onAdError(
          CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError(
            "Pangle returned null rewarded ad"
          )
        )
        return
      }

      logger.d("Rewarded ad loaded for Pangle placement: $placementId")
      // Stored before onAdLoaded fires so the listener can call show immediately.
      rewardedAd = ad
      listener?.onAdLoaded()
    }

    // Pangle's numeric code and message are translated to a CloudX error by toPangleCloudXError.
    override fun onError(code: Int, message: String?) {
      logger.e("Rewarded ad failed to load for Pangle placement $placementId: code=$code, message=$message")
      listener?.onAdError(toPangleCloudXError(code, message))
    }
  }

  private fun createInteractionListener(placementId: String?) =
    object : PAGRewardedAdInteractionListener {
      // Starts false for each showing because show builds a new listener object;
      // onUserEarnedReward sets it and onUserEarnedRewardFail clears it, so whichever arrives last
      // decides.
      private var hasGrantedReward = false

      override fun onAdShowed() {
        logger.d("Rewarded ad showed for Pangle placement: $placementId")
        listener?.onAdDisplayed()
        listener?.onAdImpression()  // Track impression
      }

      override fun onAdDismissed() {
        logger.d("Rewarded ad hidden for Pangle placement: $placementId")
        // Grant reward when ad is dismissed if:
        // 1. User actually earned the reward (hasGrantedReward=true), OR
        // 2. Server-side config says to always reward (shouldAlwaysRewardUser=true)
        if (hasGrantedReward || shouldAlwaysRewardUser(serverExtras)) {
          // Example: earned then dismissed gives onUserRewarded then onAdHidden; verification
          // failed with always-reward off gives only onAdHidden, and with always-reward on both
          // still fire.
          listener?.onUserRewarded(reward)
        }
        listener?.onAdHidden()
      }

      override fun onAdClicked() {
        logger.d("Rewarded ad clicked for Pangle placement: $placementId")
        listener?.onAdClicked()
      }

      // The Pangle reward item is ignored; the listener always receives the reward given to the
      // constructor.
      override fun onUserEarnedReward(rewardItem: PAGRewardItem) {
        logger.d("User earned reward for Pangle placement: $placementId")
        hasGrantedReward = true
      }

      // Clearing the flag means a failure after an earlier success withholds the reward unless
      // always-reward applies.
      override fun onUserEarnedRewardFail(code: Int, message: String?) {
        logger.e("Reward verification failed for Pangle placement $placementId: code=$code, message=$message")
        hasGrantedReward = false
      }
    }
}
