/*
 * Loads and shows Moloco interstitials for CloudX. load checks that the SDK is initialized and
 * that the server extras hold a placement id, then asks Moloco to create an interstitial. When
 * creation succeeds, it stores the ad and one InterstitialAdListener and loads the ad from the adm
 * markup. That single listener serves as both the load listener and the show listener, forwarding
 * Moloco callbacks to the CloudX listener. show and isAdReady rely on load having stored the ad,
 * and destroy clears the ad and both listeners.
 */
package io.cloudx.adapter.moloco

import android.content.Context
import android.os.Bundle
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

class MolocoInterstitialAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger
) : CloudXInterstitialAdapter() {

    /**
     * Both fields stay null until Moloco's create callback delivers an ad, and show needs both.
     */
    private var interstitialAd: InterstitialAd? = null
    private var showListener: InterstitialAdListener? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Fails fast with ADAPTER_NOT_INITIALIZED, and no create request is made.
        if (!Moloco.isInitialized()) {
            logger.e("Moloco SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Moloco SDK not initialized"
                )
            )
            return
        }

        // Extract Moloco placement ID
        val placementId = getMolocoPlacementId(serverExtras)
        // A null id and an empty id are both rejected as invalid server extras before any Moloco
        // call.
        if (placementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Moloco placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading interstitial ad for Moloco placement: $placementId")

        // The outcome arrives through the trailing lambda, which is the only place the ad and show
        // listener are assigned.
        Moloco.createInterstitial(
            getMolocoMediationInfo(),
            placementId,
            null
        ) { ad, error ->
            if (ad != null) {
                interstitialAd = ad
                showListener = InterstitialAdListener(placementId)
                // show reuses this same listener instance, so load events and show events report
                // the same placementId.
                ad.load(adm, showListener!!)
            } else {
                // When Moloco supplies neither an ad nor an error, a generic
                // ADAPTER_INTERNAL_ERROR is reported so the caller still gets a result.
                val cloudXError = error?.toCloudXError() ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                    "Moloco failed to create interstitial"
                )
                logger.e("Interstitial ad create failed for Moloco placement $placementId: ${cloudXError.message}")
                listener?.onAdError(cloudXError)
            }
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = getMolocoPlacementId(serverExtras)
        logger.d("Attempting to show interstitial ad for Moloco placement: $placementId")

        // The locals capture the mutable fields once, so the null checks and the show call see the
        // same values.
        val ad = interstitialAd
        val adShowListener = showListener

        // If show is called before onAdLoadSuccess, isLoaded is false and ADAPTER_AD_NOT_READY is
        // sent instead.
        if (ad != null && ad.isLoaded && adShowListener != null) {
            logger.d("Showing interstitial ad for Moloco placement: $placementId")
            ad.show(adShowListener)
        } else {
            logger.w("Interstitial ad not ready to show for Moloco placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad is not loaded or ready to play"
                )
            )
        }
    }

    override fun isAdReady(): Boolean {
        // Returns false when no ad was created, after destroy, and while Moloco is still loading.
        return interstitialAd?.isLoaded == true
    }

    override fun destroy() {
        val placementId = getMolocoPlacementId(serverExtras)
        logger.d("Destroying interstitial ad for Moloco placement: $placementId")
        interstitialAd?.destroy()
        interstitialAd = null
        showListener = null
        listener = null
    }

    /**
     * As an inner class it reads the adapter's current listener field on each callback, so after
     * destroy sets it to null the callbacks do nothing.
     */
    private inner class InterstitialAdListener(
        private val placementId: String
    ) : AdLoad.Listener, InterstitialAdShowListener {

        override fun onAdLoadSuccess(ad: MolocoAd) {
            logger.d("Interstitial ad loaded for Moloco placement: $placementId")
            listener?.onAdLoaded()
        }

        override fun onAdLoadFailed(error: MolocoAdError) {
            logger.e("Interstitial ad load failed for Moloco placement $placementId: ${error.description}")
            // A load failure is converted without the show-error flag that onAdShowFailed passes.
            listener?.onAdError(error.toCloudXError())
        }

        override fun onAdShowSuccess(molocoAd: MolocoAd) {
            logger.d("Interstitial ad displayed for Moloco placement: $placementId")
            // A successful show reports displayed and then impression.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdShowFailed(error: MolocoAdError) {
            logger.e("Interstitial ad show failed for Moloco placement $placementId: ${error.description}")
            // isShowError is true: show failure
            listener?.onAdError(error.toCloudXError(true))
        }

        override fun onAdClicked(ad: MolocoAd) {
            logger.d("Interstitial ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onAdHidden(molocoAd: MolocoAd) {
            logger.d("Interstitial ad hidden for Moloco placement: $placementId")
            listener?.onAdHidden()
        }
    }
}
