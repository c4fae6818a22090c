/*
 * Connects Bigo rewarded video ads to the CloudX rewarded adapter contract. load checks SDK setup,
 * the slot ID and the bid payload, then sends a Bigo request whose result comes back through the
 * load listener. On success the ad is stored, and an interaction listener is attached that
 * forwards display, click, close and reward events to the CloudX listener. show needs a stored,
 * unexpired ad, so load must succeed first. destroy sets a flag that makes every later callback a
 * no-op and makes any ad that arrives afterwards be destroyed at once.
 */
package io.cloudx.adapter.bigo

import android.os.Bundle

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.RewardAdInteractionListener
import sg.bigo.ads.api.RewardVideoAd
import sg.bigo.ads.api.RewardVideoAdLoader
import sg.bigo.ads.api.RewardVideoAdRequest

/**
 * By default loadRewardVideoAd builds a RewardVideoAdLoader with the given load listener and ext
 * string and loads the request; passing another function replaces how the request is sent.
 */
class BigoRewardedAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private val sdkVersion: String,
    @Volatile private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val loadRewardVideoAd: (request: RewardVideoAdRequest, loadListener: AdLoadListener<RewardVideoAd>, ext: String) -> Unit =
        { request, loadListener, ext ->
            RewardVideoAdLoader.Builder()
                .withAdLoadListener(loadListener)
                .withExt(ext)
                .build()
                .loadAd(request)
        },
) : CloudXRewardedAdapter() {

    // Set only by destroy and checked first in every callback, so events arriving after destroy
    // are dropped; Volatile makes the write visible to callbacks on other threads.
    @Volatile
    private var isDestroyed = false

    // Non-null only from a successful load until destroy; show and isAdReady both read it.
    @Volatile
    private var rewardVideoAd: RewardVideoAd? = null

    // The three checks run in order, and the first that fails reports one error and returns
    // without sending a request.
    override fun load(params: CloudXAdapterLoadParams) {
        if (!isBigoSdkInitialized(logger)) {
            logger.e("Bigo Ads SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Bigo Ads SDK not initialized"))
            return
        }

        val slotId = getBigoSlotId(serverExtras)
        // A null slot ID and an empty one are rejected alike.
        if (slotId.isNullOrEmpty()) {
            logger.e("Bigo Ads slot ID (placement_id) is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Bigo Ads slot ID (placement_id) is null or empty")
            )
            return
        }
        if (adm.isEmpty()) {
            logger.e("Bigo Ads bid payload (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Bigo Ads bid payload (adm) is empty")
            )
            return
        }

        logger.d("Loading rewarded ad for Bigo Ads slot: $slotId")

        val request = RewardVideoAdRequest.Builder()
            .withSlotId(slotId)
            .withBid(adm)
            .build()

        // Returns at once; success or failure arrives later through the listener from
        // createLoadListener.
        loadRewardVideoAd(
            request,
            createLoadListener(slotId),
            bigoMediationExt(sdkVersion),
        )
    }

    override fun show(params: CloudXAdapterShowParams) {
        val slotId = getBigoSlotId(serverExtras)
        logger.d("Attempting to show rewarded ad for Bigo Ads slot: $slotId")

        // Reads the field once, so the checks and show act on the same instance even if destroy
        // clears the field meanwhile.
        val ad = rewardVideoAd
        if (ad == null) {
            logger.w("Rewarded ad is not loaded")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded"))
            return
        }

        if (ad.isExpired()) {
            logger.w("Rewarded ad has expired")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Rewarded ad has expired"))
            return
        }

        logger.d("Showing rewarded ad for Bigo Ads slot: $slotId")
        // Display is not reported here but from onAdImpression.
        ad.show(params.activity)
    }

    override fun isAdReady(): Boolean {
        // Returns false when no ad is stored, after destroy, or once the ad has expired.
        val ad = rewardVideoAd ?: return false
        return !isDestroyed && !ad.isExpired()
    }

    override fun destroy() {
        logger.d("Destroying rewarded ad for Bigo Ads slot: ${getBigoSlotId(serverExtras)}")
        isDestroyed = true
        // The listener is detached before the ad is destroyed, so the ad no longer calls into this
        // adapter.
        rewardVideoAd?.setAdInteractionListener(null)
        rewardVideoAd?.destroy()
        rewardVideoAd = null
        listener = null
    }

    private fun createLoadListener(slotId: String?) = object : AdLoadListener<RewardVideoAd> {
        override fun onAdLoaded(ad: RewardVideoAd) {
            // An ad that loads after destroy is released right away, because nothing would ever
            // show or destroy it.
            if (isDestroyed) {
                ad.destroy()
                return
            }

            val creativeId = ad.creativeId
            logger.d("Rewarded ad loaded for Bigo Ads slot: $slotId, creativeId: $creativeId")

            // Stored before onAdLoaded is forwarded, so a caller that checks isAdReady or calls
            // show inside that callback finds the ad.
            rewardVideoAd = ad
            ad.setAdInteractionListener(createInteractionListener(slotId))

            listener?.onAdLoaded(bigoCreativeIdExtras(creativeId))
        }

        override fun onError(error: AdError) {
            if (isDestroyed) return

            logger.e("Rewarded ad failed to load for Bigo Ads slot $slotId: ${error.code} ${error.message}")
            listener?.onAdError(error.toCloudXError())
        }
    }

    private fun createInteractionListener(slotId: String?) = object : RewardAdInteractionListener {
        // Each loaded ad gets its own interaction listener, so this flag limits rewards per ad.
        @Volatile
        private var hasGrantedReward = false

        override fun onAdError(error: AdError) {
            if (isDestroyed) return
            logger.e("Rewarded ad error for Bigo Ads slot $slotId: ${error.code} ${error.message}")
            listener?.onAdError(error.toCloudXDisplayError())
        }

        override fun onAdImpression() {
            if (isDestroyed) return
            logger.d("Rewarded ad displayed for Bigo Ads slot: $slotId")
            // One Bigo impression produces both the displayed and the impression event, in that
            // order.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdClicked() {
            if (isDestroyed) return
            logger.d("Rewarded ad clicked for Bigo Ads slot: $slotId")
            listener?.onAdClicked()
        }

        override fun onAdOpened() {
            if (isDestroyed) return
            logger.d("Rewarded ad opened for Bigo Ads slot: $slotId")
        }

        override fun onAdRewarded() {
            if (isDestroyed) return
            logger.d("Rewarded ad earned reward for Bigo Ads slot: $slotId")
            grantReward()
        }

        override fun onAdClosed() {
            if (isDestroyed) return
            logger.d("Rewarded ad closed for Bigo Ads slot: $slotId")
            // If onAdRewarded already fired, grantReward returns early here, so the user is
            // rewarded once, not twice.
            if (serverExtras.shouldAlwaysRewardUser()) {
                // Server extras may require the reward even if onAdRewarded() never fired.
                grantReward()
            }
            listener?.onAdHidden()
        }

        // Delivers reward to CloudX exactly once per ad, since both
        // onAdRewarded() and onAdClosed() may call this.
        private fun grantReward() {
            if (hasGrantedReward) return
            hasGrantedReward = true
            listener?.onUserRewarded(reward)
        }
    }
}
