/*
 * Loads and shows an InMobi interstitial from bid markup. load checks SDK initialization and the
 * placement id. It then builds an InMobiInterstitial with the event listener, sets the extras and
 * loads the adm bytes, and the outcome arrives later through the listener. show plays the ad only
 * when it reports ready and otherwise reports not ready. destroy drops the ad and the listener,
 * after which InMobi events reach nobody.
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
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

import kotlin.text.Charsets

/**
 * Interstitial adapter over InMobiInterstitial, loaded with the bid markup in adm. Same flow as
 * the rewarded adapter, without the reward.
 */
internal class InMobiInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String
) : CloudXInterstitialAdapter() {

    /**
     * Null before load builds it and again after destroy; show and isAdReady treat null as not
     * ready.
     */
    private var interstitialAd: InMobiInterstitial? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Without an initialized SDK the load ends here with ADAPTER_NOT_INITIALIZED, and no ad
        // object is created.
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
        // Zero and negative IDs are rejected along with a missing one.
        if (placementId == null || placementId <= 0) {
            logger.e("InMobi placement ID is null or invalid")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "InMobi placement ID is null or invalid"
                )
            )
            return
        }

        logger.d("Loading interstitial ad for InMobi placement: $placementId")

        // The listener is built first with this placementId, so every event it logs, including the
        // load result, names the placement.
        interstitialAd =
            InMobiInterstitial(context, placementId, createAdListener(placementId))
                .apply {
                    // Extras go in before load so the request carries the partner tags.
                    setExtras(getInMobiExtras(sdkVersion))
                    // The markup is passed as UTF-8 bytes; success or failure comes later through
                    // onAdLoadSucceeded or onAdLoadFailed.
                    load(adm.toByteArray(Charsets.UTF_8))
                }
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Read again only for logging; show itself does not check the id.
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Attempting to show interstitial ad for InMobi placement: $placementId")

        val ad = interstitialAd
        // A missing ad and one not ready yet both lead to ADAPTER_AD_NOT_READY instead of a show.
        if (ad != null && ad.isReady) {
            logger.d("Showing interstitial ad for InMobi placement: $placementId")
            ad.show()
        } else {
            logger.w("Interstitial ad not ready to show for InMobi placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad is not loaded or ready to play"
                )
            )
        }
    }

    /**
     * True only when an ad object exists and InMobi reports it ready.
     */
    override fun isAdReady(): Boolean =
        interstitialAd?.isReady == true

    override fun destroy() {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Destroying interstitial ad for InMobi placement: $placementId")

        // Clearing the listener mutes every callback below, since each goes through listener?.
        interstitialAd = null
        listener = null
    }

    /**
     * Callbacks read the current listener field, so none reaches a listener released by destroy().
     */
    private fun createAdListener(
        placementId: Long
    ) = object : InterstitialAdEventListener() {

        // Fetch results are only logged; the load callbacks report the outcome.
        override fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            logger.e("Interstitial ad fetch failed for InMobi placement $placementId: ${status.message}")
        }

        override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
            logger.d("Interstitial ad fetch successful for InMobi placement: $placementId")
        }

        // Only this callback reports success to the listener; a successful fetch alone is just
        // logged.
        override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
            logger.d("Interstitial ad loaded successfully for InMobi placement: $placementId")
            listener?.onAdLoaded()
        }

        override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            logger.e("Interstitial ad failed to load for InMobi placement $placementId with error: ${status.message} (${status.statusCode})")
            // The InMobi status is turned into a CloudXError through convertToCloudXError before
            // it reaches the listener.
            listener?.onAdError(status.convertToCloudXError())
        }

        override fun onAdWillDisplay(ad: InMobiInterstitial) {
            logger.d("Interstitial ad will display for InMobi placement: $placementId")
        }

        override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
            logger.d("Interstitial ad displayed for InMobi placement: $placementId")
            // onAdWillDisplay only logs, so the listener learns of display from this callback
            // alone.
            listener?.onAdDisplayed()
        }

        override fun onAdDisplayFailed(ad: InMobiInterstitial) {
            logger.e("Interstitial ad failed to display for InMobi placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    "Interstitial ad failed to display"
                )
            )
        }

        // Impressions are forwarded as InMobi reports them; the adapter does not deduplicate them.
        override fun onAdImpression(ad: InMobiInterstitial) {
            logger.d("Interstitial ad impression logged for InMobi placement: $placementId")
            listener?.onAdImpression()
        }

        override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>?) {
            logger.d("Interstitial ad clicked for InMobi placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onUserLeftApplication(ad: InMobiInterstitial) {
            logger.d("Interstitial ad left application for InMobi placement: $placementId")
        }

        override fun onAdDismissed(ad: InMobiInterstitial) {
            logger.d("Interstitial ad dismissed for InMobi placement: $placementId")
            // Dismissal maps to onAdHidden, while leaving the application above is only logged.
            listener?.onAdHidden()
        }
    }
}
