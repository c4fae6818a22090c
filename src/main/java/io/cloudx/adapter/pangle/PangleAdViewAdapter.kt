/*
 * Loads Pangle banner and MREC ads and passes the results to a CloudX ad view listener. load
 * checks the placement ID, sets the mediation user data, picks a banner size and starts Pangle's
 * load with the adm markup. On success the load listener stores the ad, attaches the interaction
 * listener and hands the banner view to CloudX. destroy, the Pangle callbacks and load share
 * isDestroyed, bannerAd and listener, which is why those fields are volatile.
 */
package io.cloudx.adapter.pangle

import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.init.PAGConfig

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement

internal class PangleAdViewAdapter(
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    @Volatile private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger
) : CloudXAdViewAdapter() {

    /**
     * Tells the SDK to call load on a background thread.
     */
    override val loadThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.BACKGROUND

    /**
     * Set only when a load succeeds with a non-null ad, and cleared by destroy.
     */
    @Volatile
    private var bannerAd: PAGBannerAd? = null

    /**
     * Set once by destroy and never reset. A load that finishes afterwards throws its ad away
     * instead of reporting it.
     */
    @Volatile
    private var isDestroyed = false

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getPanglePlacementId(serverExtras)
        // A missing or empty placement ID ends the load with an invalid-server-extras error before
        // any Pangle call is made.
        if (placementId.isNullOrEmpty()) {
            val message = "Pangle placement ID is null or empty for ad unit: $adUnitId"
            logger.e(message)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(message)
            )
            return
        }

        logger.d("Loading banner ad for Pangle placement: $placementId (adUnit: $adUnitId)")

        // Set on the shared PAGConfig on every load, before the request is built.
        PAGConfig.setUserData(pangleMediationUserData())

        // Only MREC maps to 300x250. standard and any other CloudXAdViewSize value both request
        // 320x50.
        val size = when (adViewSize) {
            CloudXAdViewSize.standard -> PAGBannerSize.BANNER_W_320_H_50
            CloudXAdViewSize.MREC -> PAGBannerSize.BANNER_W_300_H_250
            else -> PAGBannerSize.BANNER_W_320_H_50
        }
        val request = PAGBannerRequest(size)
        // The adm string given at construction goes into the request as its ad string.
        request.setAdString(adm)

        PAGBannerAd.loadAd(placementId, request, createLoadListener(placementId))
    }

    override fun destroy() {
        logger.d("Destroying banner ad")
        // The flag is set first, so a load callback that arrives during teardown sees it and
        // destroys its own ad.
        isDestroyed = true
        bannerAd?.let {
            // The interaction listener is detached before destroy, so no shown, click or dismiss
            // events reach CloudX afterwards.
            it.setAdInteractionListener(null)
            it.destroy()
        }
        bannerAd = null
        // With the listener cleared, every later listener?. call does nothing.
        listener = null
    }

    private fun createLoadListener(placementId: String) = object : PAGBannerAdLoadListener {
        override fun onAdLoaded(ad: PAGBannerAd?) {
            // A result that arrives after destroy is destroyed at once and is never stored or
            // reported.
            if (isDestroyed) {
                ad?.destroy()
                return
            }
            // A null ad is reported as no fill.
            if (ad == null) {
                logger.e("Banner ad loaded but ad object is null for placement: $placementId")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("Pangle returned null banner ad")
                )
                return
            }
            logger.d("Banner ad loaded for Pangle placement: $placementId")
            // The ad is stored before the view check, so destroy can still release it even when
            // the view turns out to be null.
            bannerAd = ad
            ad.setAdInteractionListener(createInteractionListener(placementId))

            // A loaded ad with no view is reported as an invalid load state, not as a success.
            val bannerView = ad.bannerView
            if (bannerView != null) {
                listener?.onAdLoaded(bannerView)
            } else {
                val message = "Pangle onAdLoaded fired but bannerView was null (placement: $placementId)"
                logger.e(message)
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE.toCloudXError(message)
                )
            }
        }

        // Pangle's numeric code and message are turned into a CloudX error by toPangleCloudXError.
        override fun onError(code: Int, message: String?) {
            logger.e("Banner ad failed to load for Pangle placement $placementId: code=$code, message=$message")
            listener?.onAdError(toPangleCloudXError(code, message))
        }
    }

    private fun createInteractionListener(placementId: String) =
        object : PAGBannerAdInteractionListener {
            // Pangle's single showed event is reported to CloudX as both displayed and impression,
            // in that order.
            override fun onAdShowed() {
                logger.d("Banner ad showed for Pangle placement: $placementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked() {
                logger.d("Banner ad clicked for Pangle placement: $placementId")
                listener?.onAdClicked()
            }

            // Pangle's dismissal is passed on as CloudX's hidden callback.
            override fun onAdDismissed() {
                logger.d("Banner ad dismissed for Pangle placement: $placementId")
                listener?.onAdHidden()
            }
        }
}
