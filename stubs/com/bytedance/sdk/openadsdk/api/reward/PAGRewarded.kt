// Plain stand-in for the Pangle SDK (not the real SDK), for building and running this project.
package com.bytedance.sdk.openadsdk.api.reward

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.PAGRequest
import com.bytedance.sdk.openadsdk.api.pagLoadFullscreen
import com.bytedance.sdk.openadsdk.api.pagMainHandler

class PAGRewardedRequest : PAGRequest()

class PAGRewardItem(val rewardAmount: Int, val rewardName: String)

interface PAGRewardedAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
    fun onUserEarnedReward(rewardItem: PAGRewardItem)
    fun onUserEarnedRewardFail(code: Int, message: String?)
}

class PAGRewardedAd private constructor() {
    @Volatile
    private var interactionListener: PAGRewardedAdInteractionListener? = null

    fun setAdInteractionListener(listener: PAGRewardedAdInteractionListener?) {
        interactionListener = listener
    }

    /** Reports the ad shown, the reward earned, then closed. */
    fun show(activity: Activity?) {
        // No screen opens and the activity is ignored: the stub posts shown, a fixed reward, then
        // dismissed, where Pangle grants the reward only after the user watches a full-screen ad.
        pagMainHandler.post {
            interactionListener?.onAdShowed()
            interactionListener?.onUserEarnedReward(PAGRewardItem(1, "reward"))
            interactionListener?.onAdDismissed()
        }
    }

    companion object {
        @JvmStatic
        fun loadAd(placementId: String?, request: PAGRewardedRequest, listener: PAGRewardedAdLoadListener) =
            pagLoadFullscreen(placementId, ::PAGRewardedAd, listener::onAdLoaded, listener::onError)
    }
}
