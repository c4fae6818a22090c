// Plain stand-in for the Pangle SDK (not the real SDK), for building and running this project.
package com.bytedance.sdk.openadsdk.api.open

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.PAGRequest
import com.bytedance.sdk.openadsdk.api.pagLoadFullscreen
import com.bytedance.sdk.openadsdk.api.pagMainHandler

class PAGAppOpenRequest : PAGRequest()

interface PAGAppOpenAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
}

class PAGAppOpenAd private constructor() {
    @Volatile
    private var interactionListener: PAGAppOpenAdInteractionListener? = null

    fun setAdInteractionListener(listener: PAGAppOpenAdInteractionListener?) {
        interactionListener = listener
    }

    /** Reports the ad shown, then closed. */
    fun show(activity: Activity?) {
        // Nothing is displayed and the activity is ignored: the stub only posts shown and then
        // dismissed, where Pangle opens a full-screen ad.
        pagMainHandler.post {
            interactionListener?.onAdShowed()
            interactionListener?.onAdDismissed()
        }
    }

    companion object {
        @JvmStatic
        fun loadAd(placementId: String?, request: PAGAppOpenRequest, listener: PAGAppOpenAdLoadListener) =
            pagLoadFullscreen(placementId, ::PAGAppOpenAd, listener::onAdLoaded, listener::onError)
    }
}
