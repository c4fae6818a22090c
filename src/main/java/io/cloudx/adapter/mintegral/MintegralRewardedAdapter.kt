/*
 * Drives one Mintegral bidding rewarded ad through the CloudX rewarded adapter contract. load
 * checks that the SDK is ready and that the server extras are complete. It then attaches an inner
 * listener to a handler from MintegralHandlerCache and loads the bid markup, and that listener
 * turns Mintegral callbacks into CloudX listener calls. show and isAdReady depend on the handler
 * stored by load, so load must succeed first. destroy clears both fields, and after that later
 * Mintegral callbacks reach no CloudX listener.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Interface to Mintegral's Rewarded Video Ad SDK for Android
 * Wraps the API calls to the Mintegral rewarded ad SDK
 */
internal class MintegralRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger
) : CloudXRewardedAdapter() {

    /**
     * Set only when load passes every check; it is null before that and after destroy, which makes
     * show report not-ready and isAdReady return false.
     */
    private var adHandler: MBBidRewardVideoHandler? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // The checks run in a fixed order and stop at the first failure, and each failure reports
        // exactly one onAdError; no handler is fetched, so adHandler keeps its previous value.
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Mintegral SDK not initialized"))
            return
        }

        val placementId = getMintegralPlacementId(serverExtras)
        val unitId = getMintegralAdUnitId(serverExtras)

        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral placement ID is null or empty"))
            return
        }

        if (unitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral ad unit ID is null or empty"))
            return
        }

        // adm is the bid markup that loadFromBid receives later, so an empty one is rejected as
        // bad server extras instead of being sent to Mintegral.
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral bid token (adm) is empty"))
            return
        }

        logger.d("Loading rewarded ad for Mintegral placement: $placementId, adUnit: $unitId")

        // The listener is attached before loadFromBid so that load results arrive through it;
        // placementId is already known to be non-empty here, which smart-casts it for the cache
        // and the listener.
        adHandler = MintegralHandlerCache.getOrCreateRewardedHandler(context, placementId, unitId).apply {
            setRewardVideoListener(MintegralRewardedVideoListener(placementId))
            logger.d("Starting to load rewarded ad from bid for Mintegral placement: $placementId")
            loadFromBid(adm) // Load using the bid markup
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = getMintegralPlacementId(serverExtras)
        logger.d("Attempting to show rewarded ad for Mintegral placement: $placementId")

        val handler = adHandler
        if (handler == null) {
            logger.w("Rewarded ad handler is null")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad handler is null"))
            return
        }

        // Even with a handler, showing waits on isBidReady; a missing handler and an unready bid
        // both map to ADAPTER_AD_NOT_READY, so the message here always reads isBidReady=false.
        val ready = handler.isBidReady()
        if (!ready) {
            val errorMessage = "Rewarded ad is not ready to show (isBidReady=$ready)"
            logger.w(errorMessage)
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(errorMessage))
            return
        }

        logger.d("Showing rewarded ad for Mintegral placement: $placementId")
        handler.showFromBid(params.activity)
    }

    override fun isAdReady(): Boolean {
        val ready = adHandler?.isBidReady() == true
        return ready
    }

    override fun destroy() {
        val placementId = getMintegralPlacementId(serverExtras)
        logger.d("Destroying rewarded ad for Mintegral placement: $placementId")
        // Clearing listener turns every listener?. call in MintegralRewardedVideoListener into a
        // no-op; the handler is only dropped and is not told anything.
        adHandler = null
        listener = null
    }

    /**
     * Rewarded Video Listener for Mintegral
     */
    private inner class MintegralRewardedVideoListener(
        private val placementId: String
    ) : RewardVideoListener {

        override fun onLoadSuccess(ids: MBridgeIds) {
            logger.d("Rewarded campaign loaded for Mintegral placement: $placementId")
        }

        override fun onVideoLoadSuccess(ids: MBridgeIds) {
            // A null or blank creative ID, which includes the case where destroy already cleared
            // adHandler, gives null extras through mintegralCreativeIdExtras.
            val creativeId = adHandler?.getCreativeIdWithUnitId()
            logger.d("Rewarded video loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            listener?.onAdLoaded(creativeId.mintegralCreativeIdExtras())
        }

        override fun onVideoLoadFail(mBridgeIds: MBridgeIds, errorMessage: String?) {
            logger.e("Rewarded video failed to load for Mintegral placement $placementId: $errorMessage")
            // toMintegralError chooses the code from the message text: "load timeout" gives
            // ADAPTER_TIMEOUT, and a null message becomes an internal error reading "[Mintegral]
            // Unknown Mintegral error".
            listener?.onAdError(errorMessage.toMintegralError())
        }

        override fun onAdShow(mBridgeIds: MBridgeIds) {
            logger.d("Rewarded ad displayed for Mintegral placement: $placementId")
            // One Mintegral show event is reported to CloudX as both displayed and impression, in
            // that order.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onShowFail(mBridgeIds: MBridgeIds, errorMessage: String?) {
            logger.e("Rewarded ad failed to show for Mintegral placement $placementId: $errorMessage")
            listener?.onAdError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("[Mintegral] ${errorMessage ?: "Ad display failed"}"))
        }

        override fun onVideoAdClicked(mBridgeIds: MBridgeIds) {
            logger.d("Rewarded ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onEndcardShow(ids: MBridgeIds) {
            logger.d("Rewarded endcard displayed for Mintegral placement: $placementId")
            // No specific callback for this in CloudX
        }

        override fun onVideoComplete(ids: MBridgeIds) {
            logger.d("Rewarded video complete for Mintegral placement: $placementId")
            // No specific callback for this in CloudX
        }

        override fun onAdClose(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
            val isCompleteView = (rewardInfo?.isCompleteView == true)
            logger.d("Rewarded ad closed for Mintegral placement: $placementId, isCompleteView: $isCompleteView")
            // The reward is granted on a complete view, or when the server extras flag
            // shouldAlwaysRewardUser is true (an absent flag counts as false). For example, a user
            // who closes early with the flag absent gets only onAdHidden.
            if (isCompleteView || serverExtras.shouldAlwaysRewardUser()) {
                listener?.onUserRewarded(reward)
            }
            listener?.onAdHidden()
        }
    }
}
