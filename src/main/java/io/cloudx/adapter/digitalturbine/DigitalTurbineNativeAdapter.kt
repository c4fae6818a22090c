/*
 * Loads a Digital Turbine native ad from bid markup and hands the returned content to the CloudX
 * native listener, wrapped in DigitalTurbineCloudXNativeAd. load checks the spot ID and applies
 * the mute state. It then builds a native unit controller that holds a video content controller
 * with its own video listener, plus an events listener for impressions and clicks. The spot's
 * native request listener receives the NativeAdContent on success. This adapter has no show step;
 * showing the ad is left to the wrapped ad object. destroy releases the spot and clears the
 * listener, which silences every callback below.
 */
package io.cloudx.adapter.digitalturbine

import android.content.Context
import android.os.Bundle

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.NativeAdContent
import com.fyber.inneractive.sdk.external.NativeAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.NativeAdUnitController
import com.fyber.inneractive.sdk.external.NativeAdVideoContentController
import com.fyber.inneractive.sdk.external.VideoContentListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener

internal class DigitalTurbineNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    private var nativeSpot: InneractiveAdSpot? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val spotId = getDigitalTurbineSpotId(serverExtras)

        // On this path no spot is created and nativeSpot stays null. The only outcome is the
        // ADAPTER_INVALID_SERVER_EXTRAS error.
        if (spotId.isNullOrEmpty()) {
            logger.e("Digital Turbine spot ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Digital Turbine spot ID is null or empty"))
            return
        }
        applyDigitalTurbineMuteState(serverExtras, logger)

        logger.d("Loading native for Digital Turbine spot: $spotId")

        // Both controllers and their listeners are wired up before the spot exists, so they are
        // attached by the time loadAd runs.
        val unitController = NativeAdUnitController()
        val videoContentController = NativeAdVideoContentController().apply {
            setEventsListener(createVideoListener(spotId))
        }
        unitController.addContentController(videoContentController)
        unitController.setEventsListener(createEventsListener(spotId))

        val spot = InneractiveAdSpotManager.get().createSpot()
        spot.addUnitController(unitController)
        spot.setRequestListener(object : InneractiveAdSpot.NativeAdRequestListener {
            override fun onInneractiveSuccessfulNativeAdRequest(adSpot: InneractiveAdSpot, adContent: NativeAdContent) {
                // The listener is read once into a local. If destroy cleared it before the request
                // finished, the content is dropped with a warning and no ad object is built.
                val currentListener = listener
                if (currentListener == null) {
                    logger.w("Native listener cleared before load complete for spot: $spotId")
                    return
                }
                logger.d("Native loaded for Digital Turbine spot: $spotId")
                // The wrapper gets the application context, not the adapter's own context.
                val ad = DigitalTurbineCloudXNativeAd(
                    nativeAdContent = adContent,
                    context = context.applicationContext,
                    logger = logger,
                )
                // Every successful load passes this flag set to true alongside the ad.
                val extras = Bundle().apply {
                    putBoolean("cloudx_requires_visible_media_view", true)
                }
                currentListener.onNativeAdLoaded(ad, extras)
            }

            override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot, error: InneractiveErrorCode?) {
                logger.e("Native failed to load for spot $spotId with error: $error")
                // Unlike the success path, this uses listener?, so a cleared listener just skips
                // the error.
                listener?.onAdError(error.toCloudXError())
            }
        })

        // Stored before loadAd so that destroy can reach the spot while the request is pending.
        nativeSpot = spot
        spot.loadAd(adm)
    }

    override fun destroy() {
        val spotId = getDigitalTurbineSpotId(serverExtras)
        logger.d("Destroying native for Digital Turbine spot: $spotId")
        nativeSpot?.destroy()
        nativeSpot = null
        listener = null
    }

    private fun createEventsListener(spotId: String?): NativeAdEventsListenerWithImpressionData {
        return object : NativeAdEventsListenerWithImpressionData {
            /**
             * Native ads report only an impression here, with no separate displayed callback, and
             * it carries the creative ID extras.
             */
            override fun onAdImpression(adSpot: InneractiveAdSpot, adImpressionData: ImpressionData?) {
                logger.d("Native impression for Digital Turbine spot: $spotId")
                listener?.onAdImpression(digitalTurbineCreativeIdExtras(adImpressionData?.creativeId))
            }

            /**
             * Left empty. Only the ImpressionData overload forwards the impression.
             */
            override fun onAdImpression(adSpot: InneractiveAdSpot) {}

            override fun onAdClicked(adSpot: InneractiveAdSpot) {
                logger.d("Native clicked for Digital Turbine spot: $spotId")
                listener?.onAdClicked()
            }

            override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {}

            override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {}
        }
    }

    private fun createVideoListener(spotId: String?): VideoContentListener {
        return object : VideoContentListener {
            /**
             * Progress ticks only produce a log line, and only when currentProgress is zero.
             */
            override fun onProgress(totalDuration: Int, currentProgress: Int) {
                if (currentProgress == 0) {
                    logger.d("Native video started for spot: $spotId")
                }
            }

            /**
             * Completion is only logged and is not forwarded to the listener.
             */
            override fun onCompleted() {
                logger.d("Native video completed for spot: $spotId")
            }

            @Deprecated("Deprecated in Java")
            override fun onPlayerError() {
                logger.e("Native video player error for spot: $spotId")
                listener?.onAdError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("Native video player error"))
            }
        }
    }
}
