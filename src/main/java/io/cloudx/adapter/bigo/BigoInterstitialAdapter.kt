/*
 * Loads and shows a Bigo interstitial from a bid payload (adm) and relays Bigo's load and
 * interaction callbacks to a CloudX interstitial listener. load checks SDK init, the slot ID from
 * serverExtras and a non-empty adm, reports the first failure through onAdError, then builds a
 * request and passes it to loadInterstitialAd. When the load listener gets an ad, it stores the ad
 * in interstitialAd and attaches the interaction listener, and show and isAdReady read that stored
 * ad. destroy sets isDestroyed, which every callback checks first, and drops the ad and the
 * listener, so later callbacks are ignored.
 */
package io.cloudx.adapter.bigo

import android.os.Bundle

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.InterstitialAd
import sg.bigo.ads.api.InterstitialAdLoader
import sg.bigo.ads.api.InterstitialAdRequest

/**
 * By default loadInterstitialAd builds an InterstitialAdLoader with the given load listener and
 * ext string and loads the request; another function can be passed in its place.
 */
internal class BigoInterstitialAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val sdkVersion: String,
    listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val loadInterstitialAd: (InterstitialAdRequest, AdLoadListener<InterstitialAd>, String) -> Unit = { request, loadListener, ext ->
        InterstitialAdLoader.Builder()
            .withAdLoadListener(loadListener)
            .withExt(ext)
            .build()
            .loadAd(request)
    }
) : CloudXInterstitialAdapter() {

    // These fields are @Volatile, so writes made by callbacks or by destroy are seen by other
    // threads that read them.
    @Volatile
    private var listener: CloudXInterstitialAdapterListener? = listener
    @Volatile
    private var interstitialAd: InterstitialAd? = null
    // Once destroy sets this flag, nothing resets it.
    @Volatile
    private var isDestroyed = false

    override fun load(params: CloudXAdapterLoadParams) {
        // The init check comes first, so no request is built while the SDK is not ready.
        if (!isBigoSdkInitialized(logger)) {
            logger.e("Bigo Ads SDK not initialized")
            listener?.onAdError(
                toCloudXError(
                    CloudXErrorCode.ADAPTER_NOT_INITIALIZED,
                    "Bigo Ads SDK not initialized"
                )
            )
            return
        }

        // A missing or empty slot ID fails with ADAPTER_INVALID_SERVER_EXTRAS before any request
        // exists.
        val slotId = getBigoSlotId(serverExtras)
        if (slotId.isNullOrEmpty()) {
            logger.e("Bigo Ads slot ID (placement_id) is null or empty")
            listener?.onAdError(
                toCloudXError(
                    CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS,
                    "Bigo Ads slot ID (placement_id) is null or empty"
                )
            )
            return
        }

        // An empty bid payload gets the same error code as a bad slot ID.
        if (adm.isEmpty()) {
            logger.e("Bigo Ads bid payload (adm) is empty")
            listener?.onAdError(
                toCloudXError(
                    CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS,
                    "Bigo Ads bid payload (adm) is empty"
                )
            )
            return
        }

        logger.d("Loading interstitial ad for Bigo Ads slot: $slotId")

        val request = InterstitialAdRequest.Builder()
            .withSlotId(slotId)
            .withBid(adm)
            .build()

        // The ext string comes from sdkVersion, and the load listener is bound to this slot ID for
        // its log lines.
        loadInterstitialAd(request, createLoadListener(slotId), bigoMediationExt(sdkVersion))
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Here the slot ID is only used in log messages.
        val slotId = getBigoSlotId(serverExtras)
        logger.d("Attempting to show interstitial ad for Bigo Ads slot: $slotId")

        // The volatile field is read once, so the null check, the expiry check and show all use
        // the same ad even if destroy clears the field meanwhile.
        val currentAd = interstitialAd
        if (currentAd == null) {
            logger.w("Interstitial ad is not loaded")
            listener?.onAdError(
                toCloudXError(
                    CloudXErrorCode.ADAPTER_AD_NOT_READY,
                    "Interstitial ad is not loaded"
                )
            )
            return
        }

        if (currentAd.isExpired) {
            logger.w("Interstitial ad has expired")
            listener?.onAdError(
                toCloudXError(
                    CloudXErrorCode.ADAPTER_AD_EXPIRED,
                    "Interstitial ad has expired"
                )
            )
            return
        }

        logger.d("Showing interstitial ad for Bigo Ads slot: $slotId")
        // Events after this arrive through the interaction listener attached at load time.
        currentAd.show(params.activity)
    }

    override fun isAdReady(): Boolean {
        // The ad counts as ready only when it is stored, the adapter is not destroyed and the ad
        // has not expired.
        val currentAd = interstitialAd ?: return false
        return !isDestroyed && !currentAd.isExpired
    }

    override fun destroy() {
        logger.d("Destroying interstitial ad for Bigo Ads slot: ${getBigoSlotId(serverExtras)}")
        // The flag is set before the ad is cleared, so callbacks still in flight return early.
        isDestroyed = true
        interstitialAd?.setAdInteractionListener(null)
        interstitialAd?.destroy()
        interstitialAd = null
        listener = null
    }

    private fun createLoadListener(slotId: String): AdLoadListener<InterstitialAd> {
        return object : AdLoadListener<InterstitialAd> {
            override fun onAdLoaded(ad: InterstitialAd) {
                // A load that finishes after destroy gets its ad destroyed at once; it is not
                // stored, and no listener is called.
                if (isDestroyed) {
                    ad.destroy()
                    return
                }

                val creativeId = ad.creativeId
                logger.d("Interstitial ad loaded for Bigo Ads slot: $slotId, creativeId: $creativeId")
                // The ad is stored before onAdLoaded fires, so isAdReady already returns true when
                // the host reacts.
                interstitialAd = ad
                ad.setAdInteractionListener(createInteractionListener(slotId))
                listener?.onAdLoaded(bigoCreativeIdExtras(creativeId))
            }

            override fun onError(error: AdError) {
                if (isDestroyed) return
                logger.e("Interstitial ad failed to load for Bigo Ads slot $slotId: ${error.code} ${error.message}")
                // Load errors use toCloudXError, while errors during display use
                // toCloudXDisplayError.
                listener?.onAdError(error.toCloudXError())
            }
        }
    }

    private fun createInteractionListener(slotId: String): AdInteractionListener {
        return object : AdInteractionListener {
            override fun onAdError(error: AdError) {
                if (isDestroyed) return
                logger.e("Interstitial ad error for Bigo Ads slot $slotId: ${error.code} ${error.message}")
                listener?.onAdError(error.toCloudXDisplayError())
            }

            override fun onAdImpression() {
                if (isDestroyed) return
                logger.d("Interstitial ad displayed for Bigo Ads slot: $slotId")
                // A single Bigo impression becomes two callbacks, onAdDisplayed and then
                // onAdImpression.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked() {
                if (isDestroyed) return
                logger.d("Interstitial ad clicked for Bigo Ads slot: $slotId")
                listener?.onAdClicked()
            }

            override fun onAdOpened() {
                if (isDestroyed) return
                // Opening is only logged, with no CloudX callback.
                logger.d("Interstitial ad opened for Bigo Ads slot: $slotId")
            }

            override fun onAdClosed() {
                if (isDestroyed) return
                logger.d("Interstitial ad closed for Bigo Ads slot: $slotId")
                listener?.onAdHidden()
            }
        }
    }
}
