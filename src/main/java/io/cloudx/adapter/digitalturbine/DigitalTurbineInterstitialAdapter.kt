/*
 * Loads a Digital Turbine fullscreen interstitial from bid markup, shows it, and passes SDK
 * callbacks on to the CloudX interstitial listener. load checks the spot ID taken from
 * serverExtras and builds a fullscreen unit controller that holds a video content controller and
 * an events listener. It then creates a spot, stores it in interstitialSpot and starts
 * loadAd(adm). Both show and isAdReady read that stored spot, so load must run first, and show
 * reports an error when no ready spot exists. destroy releases the spot and clears the listener,
 * so any later SDK callback reaches no one.
 */
package io.cloudx.adapter.digitalturbine

import android.content.Context
import android.os.Bundle

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * The listener is a var so that destroy can null it. Every callback below goes through listener?,
 * so nothing is forwarded after that.
 */
internal class DigitalTurbineInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {

    /**
     * Assigned only near the end of load. It is null before load, after destroy, and when load
     * returned early on a missing spot ID.
     */
    private var interstitialSpot: InneractiveAdSpot? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val spotId = getDigitalTurbineSpotId(serverExtras)

        // On this path no spot is created and interstitialSpot stays null. A later show then
        // reports ADAPTER_AD_NOT_READY and isAdReady returns false.
        if (spotId.isNullOrEmpty()) {
            logger.e("Digital Turbine spot ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Digital Turbine spot ID is null or empty"))
            return
        }
        // Runs only after the spot ID check passes, and before the spot is created and the request
        // starts.
        applyDigitalTurbineMuteState(serverExtras, logger)

        logger.d("Loading interstitial for Digital Turbine spot: $spotId")

        val videoContentController = InneractiveFullscreenVideoContentController()
        // The events listener captures spotId only for log messages. It forwards to whatever the
        // listener field holds when each event fires.
        val unitController = InneractiveFullscreenUnitController().apply {
            addContentController(videoContentController)
            setEventsListener(createEventsListener(spotId))
        }

        val spot = InneractiveAdSpotManager.get().createSpot()
        spot.addUnitController(unitController)
        // This listener reports only the load outcome. Display, click and dismiss events come from
        // the unit controller's events listener.
        spot.setRequestListener(object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot) {
                logger.d("Interstitial loaded for Digital Turbine spot: $spotId")
                listener?.onAdLoaded()
            }

            override fun onInneractiveFailedAdRequest(spot: InneractiveAdSpot, errorCode: InneractiveErrorCode?) {
                logger.e("Interstitial failed to load for spot $spotId with error: $errorCode")
                listener?.onAdError(errorCode.toCloudXError())
            }
        })

        // Stored before loadAd so that destroy can reach the spot while the request is still
        // pending.
        interstitialSpot = spot
        spot.loadAd(adm)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val spotId = getDigitalTurbineSpotId(serverExtras)
        logger.d("Attempting to show interstitial for Digital Turbine spot: $spotId")
        val spot = interstitialSpot

        // A null spot compares as not equal to true, so it takes the not-ready branch.
        if (spot?.isReady == true) {
            // If the selected controller is not the fullscreen type, nothing is shown and
            // ADAPTER_INTERNAL_ERROR is reported instead.
            val unitController = spot.selectedUnitController as? InneractiveFullscreenUnitController
            if (unitController != null) {
                unitController.show(params.activity)
            } else {
                listener?.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Missing fullscreen unit controller"))
            }
        } else {
            logger.w("Interstitial not ready to show for spot: $spotId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial is not ready"))
        }
    }

    override fun isAdReady(): Boolean {
        return interstitialSpot?.isReady == true
    }

    override fun destroy() {
        val spotId = getDigitalTurbineSpotId(serverExtras)
        logger.d("Destroying interstitial for Digital Turbine spot: $spotId")
        // Destroys the spot and drops the reference, so isAdReady returns false from then on.
        interstitialSpot?.destroy()
        interstitialSpot = null
        listener = null
    }

    private fun createEventsListener(spotId: String?): InneractiveFullscreenAdEventsListenerWithImpressionData {
        return object : InneractiveFullscreenAdEventsListenerWithImpressionData {
            /**
             * Left empty. Only the overload that receives ImpressionData forwards events, so
             * forwarded impressions carry the creative ID extras.
             */
            override fun onAdImpression(adSpot: InneractiveAdSpot) {}

            override fun onAdImpression(
                adSpot: InneractiveAdSpot,
                adImpressionData: ImpressionData?,
            ) {
                logger.d("Interstitial shown for Digital Turbine spot: $spotId")
                // One bundle serves both the displayed and impression callbacks, so they report
                // the same creative ID, or whatever the helper builds for a null ID.
                val extras = digitalTurbineCreativeIdExtras(adImpressionData?.creativeId)
                listener?.onAdDisplayed(extras)
                listener?.onAdImpression(extras)
            }

            override fun onAdClicked(adSpot: InneractiveAdSpot) {
                logger.d("Interstitial clicked for Digital Turbine spot: $spotId")
                listener?.onAdClicked()
            }

            override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {}

            override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {}

            override fun onAdDismissed(adSpot: InneractiveAdSpot) {
                logger.d("Interstitial dismissed for Digital Turbine spot: $spotId")
                listener?.onAdHidden()
            }

            /**
             * The display error is reported first, then onAdHidden, so the caller also sees the
             * fullscreen presentation end.
             */
            override fun onAdEnteredErrorState(
                adSpot: InneractiveAdSpot,
                error: InneractiveUnitController.AdDisplayError?,
            ) {
                logger.e("Interstitial display error for spot $spotId: $error")
                listener?.onAdError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("Interstitial display error: $error"))
                listener?.onAdHidden()
            }
        }
    }
}
