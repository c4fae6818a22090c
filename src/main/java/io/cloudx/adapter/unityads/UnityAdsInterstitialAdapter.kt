/*
 * Adapts a Unity Ads interstitial to the CloudX interstitial adapter contract. load makes the same
 * initialization and placement-ID checks as the banner adapter, then loads with the bid markup and
 * mediation info and stores the result in interstitialAd. show plays only that stored ad, so a
 * successful load must come first. Expiry and destroy both clear the stored ad, which makes
 * isAdReady false and makes show report ADAPTER_AD_NOT_READY. Unity Ads show callbacks are
 * translated into CloudX displayed, impression, clicked, hidden and error events.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle
import com.unity3d.ads.InterstitialAd
import com.unity3d.ads.InterstitialShowListener
import com.unity3d.ads.LoadConfiguration
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * listener is a var so that destroy can clear it and stop later callbacks from reaching the
 * caller.
 */
internal class UnityAdsInterstitialAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
) : CloudXInterstitialAdapter() {

    /**
     * The only source of readiness: set on a successful load, and cleared by expiry or destroy.
     */
    private var interstitialAd: InterstitialAd? = null

    private fun mediationInfo(): MediationInfo =
        MediationInfo(
            /* mediationName = */ "cloudx",
            /* mediationVersion = */ sdkVersion,
            /* adapterVersion = */ AdapterVersion,
        )

    override fun load(params: CloudXAdapterLoadParams) {
        if (!UnityAds.isInitialized()) {
            val errorMessage = "Unity Ads SDK not initialized"
            logger.e(errorMessage)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    errorMessage
                )
            )
            return
        }

        val placementId = serverExtras.getUnityAdsPlacementId()
        if (placementId.isNullOrEmpty()) {
            val errorMessage = "Unity Ads placement ID is null or empty"
            logger.e(errorMessage)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    errorMessage
                )
            )
            return
        }

        logger.d("Loading interstitial ad for Unity Ads placement: $placementId")

        val config = LoadConfiguration.Builder(placementId)
            .withAdMarkup(adm)
            .withMediationInfo(mediationInfo())
            .build()

        InterstitialAd.load(config, object : LoadListener<InterstitialAd> {
            override fun onAdLoaded(unityAd: InterstitialAd?, error: UnityAdsError?) {
                // Success needs both a non-null ad and a null error; otherwise the failure branch
                // reports an error.
                if (unityAd != null && error == null) {
                    logger.d("Interstitial ad loaded for Unity Ads placement: $placementId")
                    interstitialAd = unityAd

                    // Once the ad has expired, isAdReady returns false and show reports not ready
                    // instead of playing a stale ad.
                    unityAd.setOnAdExpired {
                        logger.d("Interstitial ad expired for Unity Ads placement: $placementId")
                        interstitialAd = null
                    }

                    // Called straight from the Unity load callback with no post to the main
                    // thread, unlike the banner adapter.
                    listener?.onAdLoaded()
                } else {
                    logger.e("Interstitial ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                    // A null error falls back to ADAPTER_INTERNAL_ERROR with a fixed message.
                    listener?.onAdError(
                        error?.toCloudXError()
                            ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[Unity Ads] Unknown load error")
                    )
                }
            }
        })
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Copying the field to a local keeps the null check and the show call on the same
        // reference, even if expiry clears the field in between.
        val ad = interstitialAd
        if (ad == null) {
            logger.w("Interstitial ad not ready to show")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad is not loaded or ready to play"
                )
            )
            return
        }

        logger.d("Showing interstitial ad")

        // Default show configuration, with no options set.
        val showConfig = ShowConfiguration.Builder().build()

        // params.activity hosts the full-screen ad, and the listener translates each Unity show
        // event.
        ad.show(params.activity, showConfig, object : InterstitialShowListener {
            override fun onStarted(unityAd: InterstitialAd) {
                logger.d("Interstitial ad shown")
                // Unity Ads uses a single callback for both start and impression
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onClicked(unityAd: InterstitialAd) {
                logger.d("Interstitial ad clicked")
                listener?.onAdClicked()
            }

            // Every finish state is reported the same way as hidden; state is only logged.
            override fun onCompleted(unityAd: InterstitialAd, state: ShowFinishState) {
                logger.d("Interstitial ad hidden, state: $state")
                // Unity Ads uses a single callback for both hide and completion
                listener?.onAdHidden()
            }

            override fun onFailed(unityAd: InterstitialAd, error: UnityAdsError) {
                logger.e("Interstitial ad failed to show: ${error.message}")
                listener?.onAdError(error.toCloudXError())
            }
        })
    }

    /**
     * Reflects only whether a loaded, unexpired ad is stored; Unity Ads is not queried.
     */
    override fun isAdReady(): Boolean {
        return interstitialAd != null
    }

    /**
     * Clears the stored ad and the listener, so isAdReady turns false and later Unity callbacks
     * notify no one.
     */
    override fun destroy() {
        logger.d("Destroying interstitial ad")
        interstitialAd = null
        listener = null
    }
}
