/*
 * Connects Mintegral's bid-based interstitial to the CloudX interstitial adapter contract. load
 * validates SDK state, server extras and the bid token, then takes a handler from
 * MintegralHandlerCache, attaches the inner listener and starts loadFromBid. The inner listener
 * turns Mintegral callbacks into CloudX listener events, so the ad counts as loaded only once
 * resources finish loading. show and isAdReady depend on the handler that load stores, so calling
 * show before load reports ADAPTER_AD_NOT_READY. destroy clears the handler and listener
 * references, and any later callbacks are then dropped.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * The listener is a var so that destroy can null it, which silences every later callback routed
 * through the inner listener.
 */
internal class MintegralInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String, // Bid token passed to loadFromBid
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {

    /**
     * Set only by load and cleared by destroy; a null value makes show report not-ready and
     * isAdReady return false.
     */
    private var adHandler: MBBidNewInterstitialHandler? = null

    /**
     * The checks run in order and stop at the first failure, which reports exactly one error and
     * stores no handler. For example, an empty placement ID yields ADAPTER_INVALID_SERVER_EXTRAS
     * and the ad unit ID is never checked.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        if (!isMintegralSdkInitialized()) {
            logger.e(message = "Mintegral SDK not initialized")
            listener?.onAdError(
                error = CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    errorMessage = "Mintegral SDK not initialized"
                )
            )
            return
        }

        val mintegralPlacementId = getMintegralPlacementId(serverExtras)
        val mintegralAdUnitId = getMintegralAdUnitId(serverExtras)

        // isNullOrEmpty treats a missing extra and an empty string the same way.
        if (mintegralPlacementId.isNullOrEmpty()) {
            logger.e(message = "Mintegral placement ID is null or empty")
            listener?.onAdError(
                error = CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    errorMessage = "Mintegral placement ID is null or empty"
                )
            )
            return
        }

        if (mintegralAdUnitId.isNullOrEmpty()) {
            logger.e(message = "Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                error = CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    errorMessage = "Mintegral ad unit ID is null or empty"
                )
            )
            return
        }

        // adm is a non-null String, so only emptiness needs checking.
        if (adm.isEmpty()) {
            logger.e(message = "Mintegral bid token (adm) is empty")
            listener?.onAdError(
                error = CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    errorMessage = "Mintegral bid token (adm) is empty"
                )
            )
            return
        }

        logger.d(message = "Loading interstitial ad for Mintegral placement: $mintegralPlacementId, adUnit: $mintegralAdUnitId")

        // The handler comes from the shared cache for this placement and unit pair rather than
        // being built here.
        val handler = MintegralHandlerCache.getOrCreateInterstitialHandler(
            context = context,
            placementId = mintegralPlacementId,
            unitId = mintegralAdUnitId
        )
        adHandler = handler

        // The listener is attached before loadFromBid so that callbacks raised while loading reach
        // this adapter.
        handler.setInterstitialVideoListener(MintegralInterstitialListener(placementId = mintegralPlacementId))

        logger.d(message = "Starting to load interstitial ad from bid for Mintegral placement: $mintegralPlacementId")
        handler.loadFromBid(adm)
    }

    /**
     * show relies on load having stored a handler whose bid has finished loading.
     */
    override fun show(params: CloudXAdapterShowParams) {
        val mintegralPlacementId = getMintegralPlacementId(serverExtras)
        logger.d(message = "Attempting to show interstitial ad for Mintegral placement: $mintegralPlacementId")

        val handler = adHandler
        if (handler == null) {
            logger.w(message = "Interstitial ad handler is null")
            listener?.onAdError(
                error = CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    errorMessage = "Interstitial ad handler is null"
                )
            )
            return
        }

        // isBidReady is false until loading completes, for example when show is called before
        // onResourceLoadSuccess.
        if (handler.isBidReady) {
            logger.d(message = "Showing interstitial ad for Mintegral placement: $mintegralPlacementId")
            handler.showFromBid(params.activity)
        } else {
            logger.w(message = "Interstitial ad is not ready to show (isBidReady=false)")
            listener?.onAdError(
                error = CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    errorMessage = "Interstitial ad is not ready to show (isBidReady=false)"
                )
            )
        }
    }

    /**
     * A null handler makes the safe call yield null, and null == true evaluates to false.
     */
    override fun isAdReady(): Boolean =
        adHandler?.isBidReady == true

    /**
     * Only references are dropped here, and nothing is called on the handler itself.
     */
    override fun destroy() {
        val mintegralPlacementId = getMintegralPlacementId(serverExtras)
        logger.d(message = "Destroying interstitial ad for Mintegral placement: $mintegralPlacementId")
        adHandler = null
        listener = null
    }

    /**
     * Being an inner class, the listener reads adHandler and listener at callback time, so
     * clearing them in destroy takes effect here too.
     */
    private inner class MintegralInterstitialListener(
        private val placementId: String
    ) : NewInterstitialListener {

        /**
         * Campaign success alone is not reported as loaded; onAdLoaded waits for the resources.
         */
        override fun onLoadCampaignSuccess(adUnitId: MBridgeIds) {
            logger.d(message = "Interstitial campaign loaded for Mintegral placement: $placementId")
        }

        override fun onResourceLoadSuccess(adUnitId: MBridgeIds) {
            // This is null if destroy has already cleared the handler, and the value is passed
            // through mintegralCreativeIdExtras as it stands.
            val creativeId = adHandler?.creativeIdWithUnitId
            logger.d(message = "Interstitial ad resources loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            listener?.onAdLoaded(extraInfo = creativeId.mintegralCreativeIdExtras())
        }

        override fun onResourceLoadFail(adUnitId: MBridgeIds, errorMessage: String?) {
            logger.e(message = "Interstitial ad failed to load for Mintegral placement $placementId: $errorMessage")
            // The possibly null message is converted by toMintegralError.
            listener?.onAdError(error = errorMessage.toMintegralError())
        }

        override fun onAdShow(adUnitId: MBridgeIds) {
            logger.d(message = "Interstitial ad displayed for Mintegral placement: $placementId")
            // One onAdShow produces both onAdDisplayed and onAdImpression, in that order.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onShowFail(adUnitId: MBridgeIds, errorMessage: String?) {
            logger.e(message = "Interstitial ad failed to show for Mintegral placement $placementId: $errorMessage")
            // A null message becomes "[Mintegral] Ad display failed".
            listener?.onAdError(
                error = CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    errorMessage = "[Mintegral] ${errorMessage ?: "Ad display failed"}"
                )
            )
        }

        override fun onAdClicked(adUnitId: MBridgeIds) {
            logger.d(message = "Interstitial ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        /**
         * rewardInfo is ignored, and closing maps only to onAdHidden.
         */
        override fun onAdClose(adUnitId: MBridgeIds, rewardInfo: RewardInfo) {
            logger.d(message = "Interstitial ad closed for Mintegral placement: $placementId")
            listener?.onAdHidden()
        }

        override fun onVideoComplete(adUnitId: MBridgeIds) {
            logger.d(message = "Interstitial video complete for Mintegral placement: $placementId")
        }

        /**
         * This path only logs and does not call onAdHidden.
         */
        override fun onAdCloseWithNIReward(adUnitId: MBridgeIds, rewardInfo: RewardInfo) {
            logger.w(message = "Unexpected reward on interstitial ad (not supported): $rewardInfo")
        }

        override fun onEndcardShow(adUnitId: MBridgeIds) {
            logger.d(message = "Interstitial endcard displayed for Mintegral placement: $placementId")
        }
    }
}
