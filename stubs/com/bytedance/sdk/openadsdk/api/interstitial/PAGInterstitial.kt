// Plain stand-in for the Pangle SDK (not the real SDK), for building and running this project.
package com.bytedance.sdk.openadsdk.api.interstitial

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.PAGRequest
import com.bytedance.sdk.openadsdk.api.pagLoadFullscreen
import com.bytedance.sdk.openadsdk.api.pagMainHandler

class PAGInterstitialRequest : PAGRequest()

interface PAGInterstitialAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
}

class PAGInterstitialAd private constructor() {
    @Volatile
    private var interactionListener: PAGInterstitialAdInteractionListener? = null

    fun setAdInteractionListener(listener: PAGInterstitialAdInteractionListener?) {
        interactionListener = listener
    }

    /** Reports the ad shown, then closed. */
    fun show(activity: Activity?) {
        // Nothing is displayed and the activity is ignored here: the stub only posts shown and
        // then dismissed, where Pangle opens a full-screen ad.
        pagMainHandler.post {
            interactionListener?.onAdShowed()
            interactionListener?.onAdDismissed()
        }
    }

    companion object {
        @JvmStatic
        fun loadAd(placementId: String?, request: PAGInterstitialRequest, listener: PAGInterstitialAdLoadListener) =
            pagLoadFullscreen(placementId, ::PAGInterstitialAd, listener::onAdLoaded, listener::onError)
    }
}
