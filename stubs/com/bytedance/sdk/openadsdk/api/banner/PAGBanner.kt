// Plain stand-in for the Pangle SDK (not the real SDK), for building and running this project.
package com.bytedance.sdk.openadsdk.api.banner

import android.view.View
import com.bytedance.sdk.openadsdk.api.PAGRequest
import com.bytedance.sdk.openadsdk.api.PAG_ERROR_INVALID_PARAM
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.pagMainHandler

data class PAGBannerSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER_W_320_H_50 = PAGBannerSize(320, 50)
        @JvmField val BANNER_W_300_H_250 = PAGBannerSize(300, 250)
    }
}

class PAGBannerRequest(val adSize: PAGBannerSize) : PAGRequest()

interface PAGBannerAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
}

/** The banner reports itself shown when its view is attached to a window. */
class PAGBannerAd private constructor(val bannerView: View?) {
    @Volatile
    private var interactionListener: PAGBannerAdInteractionListener? = null

    init {
        bannerView?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                interactionListener?.onAdShowed()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
        bannerView?.setOnClickListener { interactionListener?.onAdClicked() }
    }

    fun setAdInteractionListener(listener: PAGBannerAdInteractionListener?) {
        interactionListener = listener
    }

    fun destroy() {
        interactionListener = null
    }

    companion object {
        @JvmStatic
        fun loadAd(placementId: String?, request: PAGBannerRequest, listener: PAGBannerAdLoadListener) {
            val context = PAGSdk.appContext
            // Any non-blank placement loads at once with an empty View in this stub, unlike
            // Pangle, which requests the ad over the network and can fail to fill.
            pagMainHandler.post {
                when {
                    placementId.isNullOrBlank() -> listener.onError(PAG_ERROR_INVALID_PARAM, "placement id is blank")
                    context == null -> listener.onError(PAG_ERROR_INVALID_PARAM, "SDK not initialized")
                    else -> listener.onAdLoaded(PAGBannerAd(View(context)) as Any)
                }
            }
        }
    }
}
