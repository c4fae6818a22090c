/*
 * Adapts a HyBid rewarded ad to the CloudX rewarded-adapter contract. load checks that Initializer
 * reports ready and that the bid markup is non-blank, then builds a HyBidRewardedAd in mediation
 * mode and prepares it from adm. HyBid callbacks arrive on the listener from createListener and
 * are forwarded to the CloudX listener. The reward callback only sets a flag, and the reward is
 * decided when the ad closes. destroy releases the ad and drops the listener, after which show
 * reports not-ready.
 */
package io.cloudx.adapter.verve

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

import net.pubnative.lite.sdk.rewarded.HyBidRewardedAd

class VerveRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger
) : CloudXRewardedAdapter() {

    private var rewardedAd: HyBidRewardedAd? = null
    /**
     * Set by onReward and cleared at each load and show, so a reward earned in one showing never
     * carries into the next; read in onRewardedClosed.
     */
    private var hasGrantedReward = false

    override fun isAdReady(): Boolean = rewardedAd?.isReady == true

    override fun load(params: CloudXAdapterLoadParams) {
        // Fails before any ad object is created, so onAdError is the only callback this load
        // produces.
        if (!Initializer.isInitialized()) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("SDK is not initialized"))
            return
        }

        if (adm.isBlank()) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_BAD_REQUEST.toCloudXError("Bid payload is empty"))
            return
        }

        hasGrantedReward = false
        // The ad is prepared from adm with an empty zone id; prepareAd leads to either
        // onRewardedLoaded or onRewardedLoadFailed on the listener built here.
        rewardedAd = HyBidRewardedAd(context, null, "", createListener()).apply {
            setMediation(true)
            setMediationVendor("cloudx")
            prepareAd(adm)
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Reports an error instead of throwing, which also covers calls after destroy, when
        // rewardedAd is null.
        if (rewardedAd?.isReady != true) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not ready"))
            return
        }

        hasGrantedReward = false
        rewardedAd?.show()
    }

    override fun destroy() {
        rewardedAd?.destroy()
        rewardedAd = null
        // With the listener gone, HyBid callbacks that arrive after destroy reach no CloudX
        // listener.
        listener = null
    }

    private fun createListener(): HyBidRewardedAd.Listener = object : HyBidRewardedAd.Listener {
        override fun onRewardedLoaded() {
            logger.d("Rewarded ad loaded")
            listener?.onAdLoaded()
        }

        override fun onRewardedLoadFailed(error: Throwable) {
            logger.e("Rewarded ad failed to load: ${error.message}")
            listener?.onAdError(error.toVerveCloudXError())
        }

        override fun onRewardedShowFailed(error: Throwable) {
            logger.e("Rewarded ad failed to display: ${error.message}")
            listener?.onAdError(error.toVerveCloudXError())
        }

        override fun onRewardedOpened() {
            logger.d("Rewarded ad displayed")
            listener?.onAdDisplayed()
            // Display and impression are reported together on open.
            listener?.onAdImpression()
        }

        override fun onRewardedClick() {
            logger.d("Rewarded ad clicked")
            listener?.onAdClicked()
        }

        override fun onReward() {
            logger.d("Reward callback received")
            // Only records the reward; onUserRewarded is sent later, from onRewardedClosed.
            hasGrantedReward = true
        }

        override fun onRewardedClosed() {
            logger.d("Rewarded ad hidden")
            // The reward is delivered on close, after the reward callback or when the server config forces it
            if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) {
                listener?.onUserRewarded(reward)
            }
            // Sent after any onUserRewarded, so a reward always comes before hidden.
            listener?.onAdHidden()
        }
    }
}
