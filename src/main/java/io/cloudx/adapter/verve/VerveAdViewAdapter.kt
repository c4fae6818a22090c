/*
 * Renders a banner or MREC bid through a HyBidAdView and forwards HyBid's callbacks to the CloudX
 * listener. load needs a successful Initializer run and a non-blank bid. destroy releases the view
 * and drops the listener, so late callbacks are ignored.
 */
package io.cloudx.adapter.verve

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

import net.pubnative.lite.sdk.models.ImpressionTrackingMethod
import net.pubnative.lite.sdk.views.HyBidAdView

class VerveAdViewAdapter(
    private val context: Context,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXAdViewAdapter() {

    /**
     * Set by load and read by the load callback to hand the view to the listener.
     */
    private var adView: HyBidAdView? = null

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

        // Stored before renderAd so that onAdLoaded can find the view when it fires.
        val nextAdView = HyBidAdView(context, adSizeFor(adViewSize))
        adView = nextAdView
        nextAdView.setMediation(true)
        nextAdView.setMediationVendor(MEDIATION_VENDOR)
        nextAdView.setTrackingMethod(ImpressionTrackingMethod.AD_VIEWABLE)
        nextAdView.renderAd(adm, createListener())
    }

    override fun destroy() {
        // Frees the HyBid view; nulling the listener silences any callback that still arrives.
        adView?.destroy()
        adView = null
        listener = null
    }

    private fun createListener(): HyBidAdView.Listener {
        return object : HyBidAdView.Listener {
            override fun onAdLoaded() {
                // After destroy the view is null, so a late load callback is dropped instead of
                // reporting a destroyed view.
                val loadedAdView = adView ?: return
                logger.d("Banner ad loaded")
                listener?.onAdLoaded(loadedAdView)
            }

            override fun onAdLoadFailed(error: Throwable) {
                logger.e("Banner ad failed to load: ${error.message}")
                listener?.onAdError(error.toVerveCloudXError())
            }

            override fun onAdImpression() {
                // One HyBid impression reports both displayed and impression to CloudX, in that
                // order.
                logger.d("Banner ad impression")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClick() {
                logger.d("Banner ad clicked")
                listener?.onAdClicked()
            }
        }
    }
}
