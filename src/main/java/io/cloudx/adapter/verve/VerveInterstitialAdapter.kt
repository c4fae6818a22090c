/*
 * Loads and shows one Verve interstitial from a bid payload and turns Verve's callbacks into
 * CloudX listener events. load checks that the SDK is initialized and that the payload is not
 * blank, then creates the ad, stores it and prepares it from the payload. show and isAdReady both
 * depend on that stored ad. Load and show failures arrive as onAdError. destroy releases the ad
 * and drops the listener, and after that callbacks no longer reach anyone.
 */
package io.cloudx.adapter.verve

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError
import net.pubnative.lite.sdk.interstitial.HyBidInterstitialAd

internal class VerveInterstitialAdapter(
    private val context: Context,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {

    private var interstitialAd: HyBidInterstitialAd? = null

    override fun isAdReady(): Boolean =
        interstitialAd?.isReady() == true

    override fun load(params: CloudXAdapterLoadParams) {
        // Each failed precondition is reported through the listener and ends the load before any
        // ad is created.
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

        val ad = HyBidInterstitialAd(context, null, "", object : HyBidInterstitialAd.Listener {

            override fun onInterstitialLoaded() {
                logger.d("Interstitial ad loaded")
                listener?.onAdLoaded()
            }

            override fun onInterstitialLoadFailed(error: Throwable) {
                logger.e("Interstitial ad failed to load: ${error.message}")
                listener?.onAdError(error.toVerveCloudXError())
            }

            override fun onInterstitialShowFailed(error: Throwable) {
                logger.e("Interstitial ad failed to display: ${error.message}")
                listener?.onAdError(error.toVerveCloudXError())
            }

            // Both the displayed event and the impression event come from this one callback, with
            // displayed reported first.
            override fun onInterstitialImpression() {
                logger.d("Interstitial ad impression")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onInterstitialClick() {
                logger.d("Interstitial ad clicked")
                listener?.onAdClicked()
            }

            override fun onInterstitialDismissed() {
                logger.d("Interstitial ad hidden")
                listener?.onAdHidden()
            }
        })
        // Stored before prepareAd so that show, isAdReady and destroy can reach the ad while it is
        // still loading.
        interstitialAd = ad
        ad.setMediation(true)
        ad.setMediationVendor("cloudx")
        ad.prepareAd(adm)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val ad = interstitialAd
        // Showing a missing or not-yet-ready ad reports ADAPTER_AD_NOT_READY instead of doing
        // nothing.
        if (ad != null && ad.isReady()) {
            ad.show()
        } else {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial ad is not ready"),
            )
        }
    }

    override fun destroy() {
        interstitialAd?.destroy()
        interstitialAd = null
        // Once the listener is cleared, late Verve callbacks reach only the safe calls and are
        // ignored.
        listener = null
    }
}
