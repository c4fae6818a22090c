/*
 * Adapts a Vungle rewarded ad to the CloudX rewarded-adapter contract. load first checks that the
 * Vungle SDK is initialized and that serverExtras holds a placement id, then builds a RewardedAd,
 * attaches a listener and loads it with the bid markup in adm. show plays the ad only when
 * canPlayAd reports it ready. The listener forwards Vungle callbacks to the CloudX listener and
 * holds back the reward until onAdEnd. destroy detaches that listener and drops the ad and
 * listener references.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle

import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * listener is a var so destroy can null it, and reward is the fixed value handed to
 * onUserRewarded.
 */
class VungleRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXRewardedAdapter() {

    /**
     * This stays null until a load call passes both checks, and each such call replaces it with a
     * new ad.
     */
    private var rewardedAd: RewardedAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Check if Vungle SDK is initialized
        if (!VungleAds.isInitialized()) {
            logger.e("Vungle SDK not initialized")
            // Failures are reported through the listener rather than thrown, and rewardedAd is
            // left unchanged because no ad is created.
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Vungle SDK not initialized"))
            return
        }

        val placementId = getVunglePlacementId(serverExtras)

        // isNullOrEmpty also smart-casts placementId to a non-null String, which the RewardedAd
        // constructor and createAdListener need.
        if (placementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle placement ID is null or empty"))
            return
        }

        logger.d("Loading rewarded ad for Vungle placement: $placementId")

        // Create and load the rewarded ad
        val ad = RewardedAd(context, placementId, AdConfig())
        // The ad is stored before loading starts, so isAdReady, show and destroy can reach it
        // while the load is still in flight.
        rewardedAd = ad
        ad.apply {
            // The listener object captures the current CloudX listener by value, so nulling the
            // field in destroy does not reach it. This is why destroy also clears adListener.
            adListener = createAdListener(placementId, listener)
            setAdapterAdFormat(AdapterAdFormat)
            // The result arrives asynchronously through onAdLoaded or onAdFailedToLoad on the
            // listener set above.
            load(adm)
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        // This may be null here, and it is used only in log text.
        val placementId = getVunglePlacementId(serverExtras)

        logger.d("Attempting to show rewarded ad for Vungle placement: $placementId")

        val ad = rewardedAd
        // If load never created an ad, or the ad is not playable yet, the CloudX side gets
        // ADAPTER_AD_NOT_READY instead of a play call.
        if (ad != null && ad.canPlayAd()) {
            logger.d("Showing rewarded ad for Vungle placement: $placementId")
            ad.play(params.activity)
        } else {
            logger.w("Rewarded ad not ready to show for Vungle placement: $placementId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded or ready to play"))
        }
    }

    override fun isAdReady(): Boolean {
        // Comparing with true turns the no-ad case, a null result, into false.
        return rewardedAd?.canPlayAd() == true
    }

    override fun destroy() {
        val placementId = getVunglePlacementId(serverExtras)
        logger.d("Destroying rewarded ad for Vungle placement: $placementId")

        // The ad listener is detached first so that later Vungle callbacks cannot reach the CloudX
        // listener captured in it.
        rewardedAd?.adListener = null
        rewardedAd = null
        listener = null
    }

    private fun createAdListener(
        placementId: String,
        listener: CloudXRewardedAdapterListener?,
    ) = object : RewardedAdListener {

        // Each load creates a new listener object, so this flag starts false for every ad.
        var hasGrantedReward = false

        override fun onAdLoaded(baseAd: BaseAd) {
            logger.d("Rewarded ad loaded successfully for Vungle placement: $placementId")
            // The extras are null when Vungle gives no creative id or only a blank one.
            listener?.onAdLoaded(vungleCreativeIdExtras(baseAd))
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            val errorMessage = "Rewarded ad failed to load for Vungle placement $placementId with error: ${adError.errorMessage} (${adError.code})"
            logger.e(errorMessage)
            listener?.onAdError(adError.convertToCloudXError())
        }

        override fun onAdStart(baseAd: BaseAd) {
            logger.d("Rewarded ad started for Vungle placement: $placementId")
        }

        override fun onAdImpression(baseAd: BaseAd) {
            logger.d("Rewarded ad impression logged for Vungle placement: $placementId")
            // A single Vungle impression produces both CloudX events, with displayed reported
            // before impression.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            val errorMessage = "Rewarded ad failed to play for Vungle placement $placementId with error: ${adError.errorMessage} (${adError.code})"
            logger.e(errorMessage)
            // Passing true selects the show-phase meaning of Vungle code 210, which is
            // ADAPTER_AD_NOT_READY.
            listener?.onAdError(adError.convertToCloudXError(true))
        }

        override fun onAdClicked(baseAd: BaseAd) {
            logger.d("Rewarded ad clicked for Vungle placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onAdLeftApplication(baseAd: BaseAd) {
            logger.d("Rewarded ad left application for Vungle placement: $placementId")
        }

        override fun onAdRewarded(baseAd: BaseAd) {
            logger.d("User rewarded for Vungle placement: $placementId")
            // This only sets a flag, and the reward is delivered in onAdEnd.
            hasGrantedReward = true
        }

        override fun onAdEnd(baseAd: BaseAd) {
            logger.d("Rewarded ad ended for Vungle placement: $placementId")
            // The user is rewarded if Vungle reported a reward or if serverExtras sets
            // shouldAlwaysRewardUser. For example, with the flag true, a user who closes early
            // still gets the reward. onUserRewarded always fires before onAdHidden.
            if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) {
                listener?.onUserRewarded(reward)
            }
            listener?.onAdHidden()
        }
    }

    private companion object {
        const val AdapterAdFormat = "CloudXRewardedAdapter"
    }
}
