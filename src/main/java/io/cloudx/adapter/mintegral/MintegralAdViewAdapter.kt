/*
 * Loads a Mintegral banner from a bid token and reports its events through the CloudX ad-view
 * listener. load checks that the SDK is ready and that the placement ID, ad unit ID and adm are
 * non-empty, reports the first failure to the listener and stops. Otherwise it maps the CloudX
 * size to a BannerSize, builds an MBBannerView, stores it in bannerView and starts loadFromBid.
 * The inner listener class turns Mintegral callbacks into CloudX listener calls, reading the
 * shared bannerView and listener fields at the time each callback arrives. destroy releases the
 * view and clears both fields, so callbacks that arrive later reach no listener.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle
import android.view.View

import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterErrorListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

/**
 * CloudX Mintegral banner/adView adapter implementation
 */
class MintegralAdViewAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger
) : CloudXAdViewAdapter() {

    /**
     * Set only in load's success branch and cleared in destroy; the load callback reads it to hand
     * the loaded view to the listener.
     */
    private var bannerView: MBBannerView? = null

    override fun load(params: CloudXAdapterLoadParams) {
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Mintegral SDK not initialized"
                )
            )
            return
        }

        val placementId = getMintegralPlacementId(serverExtras)
        val adUnitId = getMintegralAdUnitId(serverExtras)

        // The checks run in order: placement ID, ad unit ID, then adm; only the first failure is
        // reported, so missing both IDs gives a single placement-ID error.
        when {
            placementId.isNullOrEmpty() -> {
                logger.e("Mintegral placement ID is null or empty")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                        "Mintegral placement ID is null or empty"
                    )
                )
            }

            adUnitId.isNullOrEmpty() -> {
                logger.e("Mintegral ad unit ID is null or empty")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                        "Mintegral ad unit ID is null or empty"
                    )
                )
            }

            adm.isEmpty() -> {
                logger.e("Mintegral bid token (adm) is empty")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                        "Mintegral bid token (adm) is empty"
                    )
                )
            }

            else -> {
                logger.d("Loading banner ad for Mintegral placement: $placementId, adUnit: $adUnitId")

                // Map the adViewSize to Mintegral's BannerSize
                val bannerSize = when (adViewSize) {
                    // Standard and MREC pass the CloudX width and height with Mintegral's matching
                    // type constant; any other size uses type 5 with its own width and height.
                    CloudXAdViewSize.standard -> BannerSize(
                        BannerSize.STANDARD_TYPE,
                        adViewSize.w,
                        adViewSize.h
                    )

                    CloudXAdViewSize.MREC -> BannerSize(
                        BannerSize.MEDIUM_TYPE,
                        adViewSize.w,
                        adViewSize.h
                    )

                    else -> BannerSize(5, adViewSize.w, adViewSize.h)
                }

                // Create MBBannerView using Mintegral API
                val view = MBBannerView(context)
                // Stored before loading starts so that the success callback can reach the view
                // through bannerView.
                bannerView = view
                view.apply {
                    // Initialize with placement and ad unit IDs
                    init(bannerSize, placementId, adUnitId)
                    setRefreshTime(0)
                    setAllowShowCloseBtn(false)

                    // Set listener
                    setBannerAdListener(MintegralBannerAdListener(placementId))

                    // Use loadFromBid method with the adm string
                    logger.d("Starting to load banner ad from bid for Mintegral placement: $placementId")
                    // The outcome comes back through MintegralBannerAdListener rather than as a
                    // return value.
                    loadFromBid(adm)
                }
            }
        }
    }

    override fun destroy() {
        val placementId = getMintegralPlacementId(serverExtras)
        logger.d("Destroying banner ad for Mintegral placement: $placementId")
        // The safe call turns this into a log-only step when load never got as far as building a
        // view, and when destroy is called a second time.
        bannerView?.release()

        bannerView = null
        // With listener null, every callback that arrives after destroy does nothing, because each
        // callback goes through listener?.
        listener = null
    }

    /**
     * Declared inner so that it reads the adapter's current bannerView and listener; placementId
     * is captured only for log messages.
     */
    private inner class MintegralBannerAdListener(private val placementId: String) :
        BannerAdListener {
        override fun onLoadSuccessed(ids: MBridgeIds?) {
            val creativeId = bannerView?.creativeIdWithUnitId

            logger.d("Banner ad loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            // If destroy has already cleared bannerView, onAdLoaded is skipped; a null creativeId
            // is still passed to mintegralCreativeIdExtras.
            bannerView?.let {
                listener?.onAdLoaded(
                    it,
                    creativeId.mintegralCreativeIdExtras()
                )
            }
        }

        override fun onLoadFailed(ids: MBridgeIds?, errorMessage: String?) {
            logger.e("Banner ad failed to load for Mintegral placement $placementId: $errorMessage")
            // A null errorMessage is still converted through toMintegralError.
            listener?.onAdError(errorMessage.toMintegralError())
        }

        override fun onLogImpression(ids: MBridgeIds?) {
            logger.d("Banner ad impression for Mintegral placement: $placementId")
            // A single Mintegral impression produces both onAdDisplayed and onAdImpression, in
            // that order.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onClick(ids: MBridgeIds?) {
            logger.d("Banner ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onLeaveApp(ids: MBridgeIds?) {
            logger.d("Banner ad left application for Mintegral placement: $placementId")
        }

        override fun showFullScreen(ids: MBridgeIds?) {
            logger.d("Banner ad expanded to fullscreen for Mintegral placement: $placementId")
        }

        override fun closeFullScreen(ids: MBridgeIds?) {
            logger.d("Banner ad closed fullscreen for Mintegral placement: $placementId")
        }

        override fun onCloseBanner(ids: MBridgeIds?) {
            logger.d("Banner ad close button clicked for Mintegral placement: $placementId")
            // The close button is turned off in load, but if this callback arrives it is reported
            // as onAdHidden.
            listener?.onAdHidden()
        }
    }
}
