/*
 * Loads a Verve native ad from a bid payload and hands it to CloudX wrapped as a
 * VerveCloudXNativeAd. load checks that the SDK is initialized and that the payload is not blank.
 * It then sends a mediation request that preloads media assets. A successful response is accepted
 * only if it has a title, call-to-action text and a banner image. The request and the received ad
 * are kept in fields so destroy can stop tracking and release both.
 */
package io.cloudx.adapter.verve

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError
import net.pubnative.lite.sdk.models.NativeAd
import net.pubnative.lite.sdk.request.HyBidNativeAdRequest

internal class VerveNativeAdapter(
    private val context: Context,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    private var nativeAd: NativeAd? = null
    private var nativeAdRequest: HyBidNativeAdRequest? = null

    override fun load(params: CloudXAdapterLoadParams) {
        if (!Initializer.isInitialized()) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("SDK is not initialized"),
            )
            return
        }

        if (adm.isBlank()) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_BAD_REQUEST.toCloudXError("Bid payload is empty"),
            )
            return
        }

        val request = HyBidNativeAdRequest()
        request.setMediation(true)
        request.setMediationVendor("cloudx")
        request.setPreLoadMediaAssets(true)
        nativeAdRequest = request
        request.prepareAd(adm, object : HyBidNativeAdRequest.RequestListener {
            override fun onRequestSuccess(ad: NativeAd) {
                // Stored before the asset check so that destroy also stops tracking an ad that was
                // rejected.
                nativeAd = ad
                if (!ad.hasRequiredAssets()) {
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS
                            .toCloudXError("Native ad response is missing required assets"),
                    )
                } else {
                    logger.d("Native ad loaded")
                    // The wrapper receives the listener held at this moment, and its impression
                    // and click events go straight to that listener.
                    listener?.onNativeAdLoaded(VerveCloudXNativeAd(context, ad, listener, logger))
                }
            }

            override fun onRequestFail(throwable: Throwable) {
                logger.e("Native ad failed to load: ${throwable.message}")
                listener?.onAdError(throwable.toVerveCloudXError())
            }
        })
    }

    override fun destroy() {
        nativeAd?.stopTracking()
        nativeAd = null
        nativeAdRequest = null
        listener = null
    }

    /**
     * All three assets are required. For example, a title and call-to-action with a blank banner
     * URL and no bitmap give false, and the load then fails with missing native ad assets.
     */
    private fun NativeAd.hasRequiredAssets(): Boolean {
        val hasTitle = !title.isNullOrBlank()
        val hasCta = !callToActionText.isNullOrBlank()
        val hasImage = !bannerUrl.isNullOrBlank() || bannerBitmap != null
        return hasTitle && hasCta && hasImage
    }
}
