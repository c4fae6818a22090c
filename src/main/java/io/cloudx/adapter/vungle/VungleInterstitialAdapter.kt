/*
 * Wraps a Vungle InterstitialAd so it can serve as a CloudX interstitial adapter. load first
 * checks that the Vungle SDK is initialized and that the server extras hold a placement ID. If
 * both checks pass, it builds the ad, attaches a listener and loads the adm markup; if either
 * fails, it sends a CloudX error to the listener and creates no ad. show plays the ad only when
 * canPlayAd says it is ready, and otherwise reports the ad as not ready. Vungle callbacks pass
 * through the object built by createAdListener to the CloudX listener. destroy detaches that
 * object and drops both references.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle
import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Vungle interstitial ad adapter for CloudX SDK.
 * Handles loading, showing, and lifecycle events for interstitial ads.
 * Listener is nulled in destroy() to prevent leaks.
 */
class VungleInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val adapterAdFormat: String = "CloudXInterstitialAdapter"
) : CloudXInterstitialAdapter() {

    /**
     * Set by load and cleared by destroy; while it is null, show reports not ready and isAdReady
     * returns false.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // The SDK is checked before the placement ID, so an uninitialized SDK is reported as
        // ADAPTER_NOT_INITIALIZED even when the extras are also bad.
        if (!VungleAds.isInitialized()) {
            logger.e("Vungle SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Vungle SDK not initialized"))
            return
        }
        val placementId = getVunglePlacementId(serverExtras)
        // Both null and an empty ID are rejected; no ad is built, so interstitialAd keeps whatever
        // value it had before.
        if (placementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle placement ID is null or empty"))
            return
        }
        logger.d("Loading interstitial ad for Vungle placement: $placementId")
        // A second load replaces the earlier ad without detaching that ad's adListener.
        interstitialAd =
            InterstitialAd(context, placementId, AdConfig()).apply {
                // The listener is attached before load(adm) so that load callbacks have a target.
                // It is passed as a value, so later nulling of the field in destroy does not reach
                // it.
                adListener = createAdListener(placementId, listener)
                setAdapterAdFormat(adapterAdFormat)
                load(adm)
            }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = getVunglePlacementId(serverExtras)
        logger.d("Attempting to show interstitial ad for Vungle placement: $placementId")
        val ad = interstitialAd
        // canPlayAd is asked on every show, not just after loading. A missing ad and an unplayable
        // ad both end in ADAPTER_AD_NOT_READY.
        if (ad != null && ad.canPlayAd()) {
            logger.d("Showing interstitial ad for Vungle placement: $placementId")
            ad.play(context.applicationContext)
            return
        }
        logger.w("Interstitial ad not ready to show for Vungle placement: $placementId")
        listener?.onAdError(
            CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial ad is not loaded or ready to play")
        )
    }

    /**
     * The == true comparison turns a null ad, before any load or after destroy, into false.
     */
    override fun isAdReady(): Boolean = interstitialAd?.canPlayAd() == true

    override fun destroy() {
        val placementId = getVunglePlacementId(serverExtras)
        logger.d("Destroying interstitial ad for Vungle placement: $placementId")
        // Clearing adListener is what stops Vungle callbacks from reaching the CloudX listener
        // captured in createAdListener.
        interstitialAd?.adListener = null
        interstitialAd = null
        listener = null
    }

    private fun createAdListener(placementId: String, listener: CloudXInterstitialAdapterListener?): InterstitialAdListener =
        object : InterstitialAdListener {
            override fun onAdLoaded(baseAd: BaseAd) {
                logger.d("Interstitial ad loaded successfully for Vungle placement: $placementId")
                listener?.onAdLoaded(vungleCreativeIdExtras(baseAd))
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                logger.e(
                    "Interstitial ad failed to load for Vungle placement $placementId with error: ${adError.errorMessage} (${adError.code})"
                )
                listener?.onAdError(adError.convertToCloudXError())
            }

            override fun onAdStart(baseAd: BaseAd) {
                logger.d("Interstitial ad started for Vungle placement: $placementId")
            }

            // Both onAdDisplayed and onAdImpression are driven from this one impression callback,
            // in that order.
            override fun onAdImpression(baseAd: BaseAd) {
                logger.d("Interstitial ad impression logged for Vungle placement: $placementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                logger.e(
                    "Interstitial ad failed to play for Vungle placement $placementId with error: ${adError.errorMessage} (${adError.code})"
                )
                // isShowFailure = true tells the conversion that this error is a play failure, not
                // a load failure.
                listener?.onAdError(adError.convertToCloudXError(isShowFailure = true))
            }

            override fun onAdClicked(baseAd: BaseAd) {
                logger.d("Interstitial ad clicked for Vungle placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onAdLeftApplication(baseAd: BaseAd) {
                logger.d("Interstitial ad left application for Vungle placement: $placementId")
            }

            override fun onAdEnd(baseAd: BaseAd) {
                logger.d("Interstitial ad hidden for Vungle placement: $placementId")
                // The end of the ad is reported to CloudX as hidden; onAdStart and
                // onAdLeftApplication are only logged.
                listener?.onAdHidden()
            }
        }

    private companion object {
        const val DEFAULT_ADAPTER_AD_FORMAT = "CloudXInterstitialAdapter"
    }
}
