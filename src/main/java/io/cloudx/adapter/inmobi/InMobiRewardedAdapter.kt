/*
 * Adapts an InMobi interstitial to CloudX's rewarded-ad contract, so an InMobi full-screen ad can
 * be driven through the CloudX rewarded adapter interface. `load` checks SDK state and the
 * placement ID, then builds an `InMobiInterstitial` with a callback object and loads it from the
 * `adm` markup; `show` plays that ad only once it reports ready. The callbacks pass load, display,
 * impression, click and hide events on to whatever listener is current. On dismissal the callbacks
 * grant the fixed constructor `reward` if InMobi unlocked rewards or the server extras ask to
 * always reward. `destroy` drops both the ad and the listener, so later callbacks and `show` calls
 * go nowhere or report not-ready.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

import kotlin.text.Charsets

internal class InMobiRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String
) : CloudXRewardedAdapter() {

    /**
     * Holds the ad from the latest `load`, or null before any load and after `destroy`; `show` and
     * `isAdReady` read only this field.
     */
    private var interstitialAd: InMobiInterstitial? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Checked before anything is built, so no `InMobiInterstitial` exists when the SDK is
        // down; the failure goes to the listener rather than being thrown.
        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "InMobi SDK not initialized"
                )
            )
            return
        }

        val placementId = serverExtras.getInMobiPlacementId()
        // `getInMobiPlacementId` yields null for a missing or non-numeric string, so "abc" fails
        // here as null, while "0" and "-5" parse but fail the `<= 0` test.
        if (placementId == null || placementId <= 0) {
            logger.e("InMobi placement ID is null or invalid")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "InMobi placement ID is null or invalid"
                )
            )
            return
        }

        logger.d("Loading rewarded ad for InMobi placement: $placementId")

        // Each load builds a fresh callback object, so `hasGrantedReward` starts false for every
        // ad and the previous ad's reference is simply replaced.
        interstitialAd =
            InMobiInterstitial(context, placementId, createAdListener(placementId))
                .apply {
                    setExtras(getInMobiExtras(sdkVersion))
                    // The bid markup is loaded as UTF-8 bytes, so the ad is rendered from this
                    // response instead of being fetched by placement alone.
                    load(adm.toByteArray(Charsets.UTF_8))
                }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Attempting to show rewarded ad for InMobi placement: $placementId")

        val ad = interstitialAd
        // A null ad (never loaded or destroyed) and a not-yet-ready ad both end in the same
        // `ADAPTER_AD_NOT_READY` error.
        if (ad != null && ad.isReady) {
            logger.d("Showing rewarded ad for InMobi placement: $placementId")
            ad.show()
        } else {
            logger.w("Rewarded ad not ready to show for InMobi placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad is not loaded or ready to play"
                )
            )
        }
    }

    /**
     * Returns false whenever `interstitialAd` is null, for example after `destroy`.
     */
    override fun isAdReady(): Boolean =
        interstitialAd?.isReady == true

    override fun destroy() {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Destroying rewarded ad for InMobi placement: $placementId")

        // Only the references are cleared; nothing is called on the InMobi object itself.
        interstitialAd = null
        listener = null
    }

    /**
     * Callbacks read the current listener field, so none reaches a listener released by destroy().
     */
    private fun createAdListener(
        placementId: Long
    ) = object : InterstitialAdEventListener() {
        // Set only by `onRewardsUnlocked` and read in `onAdDismissed`; it lives on this callback
        // object, so it belongs to one loaded ad.
        var hasGrantedReward = false

        override fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            // A fetch failure is only logged; the listener hears of failure through
            // `onAdLoadFailed`.
            logger.e("Rewarded ad fetch failed for InMobi placement $placementId: ${status.message}")
        }

        override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
            logger.d("Rewarded ad fetch successful for InMobi placement: $placementId")
        }

        override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
            logger.d("Rewarded ad loaded successfully for InMobi placement: $placementId")
            listener?.onAdLoaded()
        }

        override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            logger.e("Rewarded ad failed to load for InMobi placement $placementId with error: ${status.message} (${status.statusCode})")
            listener?.onAdError(status.convertToCloudXError())
        }

        override fun onAdWillDisplay(ad: InMobiInterstitial) {
            logger.d("Rewarded ad will display for InMobi placement: $placementId")
        }

        override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
            logger.d("Rewarded ad displayed for InMobi placement: $placementId")
            listener?.onAdDisplayed()
        }

        override fun onAdDisplayFailed(ad: InMobiInterstitial) {
            logger.e("Rewarded ad failed to display for InMobi placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    "Rewarded ad failed to display"
                )
            )
        }

        override fun onAdImpression(ad: InMobiInterstitial) {
            logger.d("Rewarded ad impression logged for InMobi placement: $placementId")
            listener?.onAdImpression()
        }

        override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>?) {
            // The InMobi rewards map is only logged; what is reported to CloudX is always the
            // constructor's `reward`.
            logger.d("Rewarded ad rewards unlocked for InMobi placement: $placementId, rewards: $rewards")
            hasGrantedReward = true
        }

        override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>?) {
            logger.d("Rewarded ad clicked for InMobi placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onUserLeftApplication(ad: InMobiInterstitial) {
            logger.d("Rewarded ad left application for InMobi placement: $placementId")
        }

        override fun onAdDismissed(ad: InMobiInterstitial) {
            logger.d("Rewarded ad dismissed for InMobi placement: $placementId")

            // For example, if the user closes early with no rewards unlocked but
            // `shouldAlwaysRewardUser` is true, `onUserRewarded` still fires.
            if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) {
                listener?.onUserRewarded(reward)
            }

            // This runs after the reward step, so a listener sees `onUserRewarded` before
            // `onAdHidden`.
            listener?.onAdHidden()
        }
    }
}
