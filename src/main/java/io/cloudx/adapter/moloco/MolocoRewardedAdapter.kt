package io.cloudx.adapter.moloco

import android.content.Context
import android.os.Bundle
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Handles Moloco Rewarded Ads for CloudX SDK
 *
 * Bridges Moloco's RewardedInterstitialAd to CloudX's adapter interface.
 * Manages Moloco SDK lifecycle: createRewardedInterstitial → load(adm) → show(listener).
 *
 * ⚠️ Note:
 *  - Moloco issues rewards via onUserRewarded()
 *  - We honor the shouldAlwaysRewardUser server extra as fallback on dismiss
 */
class MolocoRewardedAdapter(
    private val activity: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger
) : CloudXRewardedAdapter() {

    /**
     * Set only from the creation callback; show and isAdReady stay false until then and again
     * after destroy.
     */
    private var rewardedAd: RewardedInterstitialAd? = null

    // Cached nested listener for ad handling
    private var showListener: RewardedAdListener? = null

    /**
     * Loads Moloco Rewarded Ad
     *
     * Steps:
     *  1. Ensure SDK initialized and placement ID provided
     *  2. Create RewardedInterstitialAd using placement ID
     *  3. Load ad using adm
     *  4. Notify listener of load success or error
     */
    override fun load(params: CloudXAdapterLoadParams) {

        // Loading stops before any Moloco call when the SDK is not ready, so the listener gets
        // exactly one error and no ad is created.
        if (!Moloco.isInitialized()) {
            logger.e("Moloco SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Moloco SDK not initialized"
                )
            )
            return
        }

        val molocoPlacementId = getMolocoPlacementId(serverExtras)
        // Both a missing key and an empty string are rejected here, so no ad is created without a
        // placement.
        if (molocoPlacementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Moloco placement ID is null or empty"
                )
            )
            return
        }
        logger.d("Loading rewarded ad for Moloco placement: $molocoPlacementId")

        // Create Moloco Rewarded Ad instance with mediation info
        //NB In Moloco terminology, RewardedInterstitial == Rewarded ad type
        Moloco.createRewardedInterstitial(
            getMolocoMediationInfo(),
            molocoPlacementId,
            null
        ) { rewardedInterstitialAd, creationError ->

            if (rewardedInterstitialAd == null) {
                // A null ad with a null error still produces a CloudX error, so load always ends
                // with a callback.
                val cloudXError = creationError?.toCloudXError()
                    ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "Moloco failed to create rewarded"
                    )
                logger.e("Rewarded ad create failed for Moloco placement $molocoPlacementId: ${cloudXError.message}")
                listener?.onAdError(cloudXError)
                return@createRewardedInterstitial
            }

            rewardedAd = rewardedInterstitialAd
            val loadRewardedListener = RewardedAdListener(molocoPlacementId)
            // The same instance handles both load and show callbacks, so the reward flag it keeps
            // is tied to this one loaded ad.
            showListener = loadRewardedListener // cache for later show()

            //Load using adm (adapted Moloco serverBid)
            rewardedInterstitialAd.load(adm, loadRewardedListener)
        }
    }

    /**
     * Shows Moloco Rewarded Ad
     *
     * Steps:
     *  - Check that ad is ready
     *  - Invoke rewarded.show(showListener)
     *  - Handle callbacks via nested listener
     */
    override fun show(params: CloudXAdapterShowParams) {
        val molocoPlacementId = getMolocoPlacementId(serverExtras)

        logger.d("Attempting to show rewarded ad for Moloco placement: $molocoPlacementId")

        val rewarded = rewardedAd
        val adShowListener = showListener
        // All three must hold: the ad exists, Moloco reports it loaded, and a listener is cached.
        // If any is missing, for example after destroy, the listener gets an error instead of the
        // ad showing.
        if (rewarded != null && rewarded.isLoaded && adShowListener != null) {
            logger.d("Showing rewarded ad for Moloco placement: $molocoPlacementId")
            rewarded.show(adShowListener)
        } else {
            logger.w("Rewarded ad not ready to show for Moloco placement: $molocoPlacementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad is not loaded or ready to play"
                )
            )
        }
    }

    /**
     * Checks whether the Moloco ad is fully loaded and ready for display.
     *
     * ⚠️ This should only be used to verify ad availability
     * It must not modify state or trigger any ad interaction logic.
     */
    override fun isAdReady(): Boolean {
        val rewarded = rewardedAd
        // Only reads state; it never triggers show or changes any field, so callers may poll it
        // freely.
        return rewarded != null && rewarded.isLoaded
    }

    /**
     * Cleans up Moloco rewarded instance and callbacks
     */
    override fun destroy() {
        val molocoPlacementId = getMolocoPlacementId(serverExtras)
        logger.d("Destroying rewarded ad for Moloco placement: $molocoPlacementId")
        rewardedAd?.destroy()
        rewardedAd = null
        // Dropping the cached listener as well makes show fail with not-ready instead of reusing
        // callbacks from an ad that has been destroyed.
        showListener = null
        listener = null
    }

    /**
     * Nested listener handling ad load + show lifecycle
     */
    private inner class RewardedAdListener(
        private val placementId: String
    ) : AdLoad.Listener, RewardedInterstitialAdShowListener {

        /** Tracks whether reward was already granted */
        private var hasGrantedReward = false

        /**
         * Called when ad load succeeds
         */
        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            logger.d("Rewarded ad loaded for Moloco placement: $placementId")
            listener?.onAdLoaded()
        }

        /**
         * Called when ad load fails
         */
        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Rewarded ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError())
        }

        /**
         * Called when ad is successfully shown on screen
         */
        override fun onAdShowSuccess(molocoAd: MolocoAd) {
            logger.d("Rewarded ad displayed for Moloco placement: $placementId")
            listener?.onAdDisplayed()
            // Display and impression are both reported on the single show-success signal, because
            // Moloco gives no separate impression callback here.
            listener?.onAdImpression()
        }

        /**
         * Called when ad fails to show on screen
         */
        override fun onAdShowFailed(molocoAdError: MolocoAdError) {
            logger.e("Rewarded ad show failed for Moloco placement $placementId: ${molocoAdError.description}")
            // Flagged as failing during playback so it is handled differently from a load error.
            listener?.onAdError(molocoAdError.toCloudXError(isAdPresentError = true))
        }

        /**
         * Called when the ad is clicked
         */
        override fun onAdClicked(molocoAd: MolocoAd) {
            logger.d("Rewarded ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }

        /**
         * Called when rewarded video starts playback
         */
        @Suppress("DEPRECATION")
        @Deprecated("Mirror of partner SDK's deprecated callback; keep until partner removes it.")
        override fun onRewardedVideoStarted(molocoAd: MolocoAd) {
            logger.d("Rewarded video started for Moloco placement: $placementId")
        }


        /**
         * Called when rewarded video completes playback
         */
        @Suppress("DEPRECATION")
        @Deprecated("Mirror of partner SDK's deprecated callback; keep until partner removes it.")
        override fun onRewardedVideoCompleted(molocoAd: MolocoAd) {
            logger.d("Rewarded video completed for Moloco placement: $placementId")
        }

        /**
         * Called when user has earned the reward
         */
        override fun onUserRewarded(molocoAd: MolocoAd) {
            logger.d("Rewarded video granted reward for Moloco placement: $placementId")
            // Only records the reward; the CloudX reward is sent on hide, so onUserRewarded always
            // fires before onAdHidden.
            hasGrantedReward = true
        }

        /**
         * Called when ad is hidden
         */
        override fun onAdHidden(molocoAd: MolocoAd) {
            // The reward goes out at most once per hide: either Moloco granted it, or the server
            // extra forces it even without a grant, for example when the user skipped.
            if (hasGrantedReward || shouldAlwaysRewardUser(serverExtras)) {
                logger.d("Rewarded user with reward for Moloco placement: $placementId")
                listener?.onUserRewarded(reward)
            }

            // The reward callback is deliberately sent before onAdHidden, so the caller sees the
            // reward while the ad is still treated as open.
            logger.d("Rewarded ad hidden for Moloco placement: $placementId")
            listener?.onAdHidden()
        }
    }
}
