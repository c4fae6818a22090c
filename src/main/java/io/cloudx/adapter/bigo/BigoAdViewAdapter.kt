/*
 * Turns one CloudX bid for a banner or MREC into a Bigo banner load. load checks SDK state, slot
 * id, bid payload and size, then sends a request whose listener stores the loaded ad, attaches an
 * interaction listener and hands the ad's view to the CloudX listener. Every later Bigo callback
 * is checked against isDestroyed first. destroy sets that flag before releasing the ad and
 * dropping the listener, so after destroy no callback is passed on. The flag is never reset, so an
 * adapter is not reusable after destroy.
 */
package io.cloudx.adapter.bigo

import android.os.Bundle

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.BannerAd
import sg.bigo.ads.api.BannerAdLoader
import sg.bigo.ads.api.BannerAdRequest

/**
 * Loads one Bigo banner or MREC from the bid payload and hands its view to the listener.
 */
internal class BigoAdViewAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private val sdkVersion: String,
    listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXAdViewAdapter() {

    // Fields are volatile because SDK callbacks may arrive on a different thread from load and
    // destroy.
    @Volatile
    private var listener: CloudXAdViewAdapterListener? = listener
    /**
     * Holds the ad only from a successful load until destroy. It is null before that, after
     * destroy and after a failed load.
     */
    @Volatile
    private var bannerAd: BannerAd? = null
    /**
     * Set only by destroy and never cleared.
     */
    @Volatile
    private var isDestroyed = false

    override fun load(params: CloudXAdapterLoadParams) {
        // Each precondition fails with a single onAdError and no load request.
        if (!isBigoSdkInitialized(logger)) {
            logger.e("Bigo Ads SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Bigo Ads SDK not initialized")
            )
            return
        }

        // Read from the server extras; a null or empty id stops the load here.
        val slotId = getBigoSlotId(serverExtras)
        if (slotId.isNullOrEmpty()) {
            logger.e("Bigo Ads slot ID (placement_id) is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Bigo Ads slot ID (placement_id) is null or empty")
            )
            return
        }

        // The payload is sent as the request's bid, so an empty one is rejected before any request
        // is made.
        if (adm.isEmpty()) {
            logger.e("Bigo Ads bid payload (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Bigo Ads bid payload (adm) is empty")
            )
            return
        }

        // Only the standard banner and MREC sizes have a Bigo size.
        val adSize = adViewSize.toBigoAdSize()
        if (adSize == null) {
            logger.e("Bigo Ads does not support ad view size $adViewSize")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError("Bigo Ads does not support ad view size $adViewSize")
            )
            return
        }

        logger.d("Loading banner ad ($adViewSize) for Bigo Ads slot: $slotId")

        // The request carries exactly one size, the one checked above.
        val request = BannerAdRequest.Builder()
            .withSlotId(slotId)
            .withBid(adm)
            .withAdSizes(adSize)
            .build()

        // Each load builds a new loader. Its load listener captures slotId for logging, and the
        // mediation extension is built from sdkVersion.
        BannerAdLoader.Builder()
            .withAdLoadListener(createLoadListener(slotId))
            .withExt(bigoMediationExt(sdkVersion))
            .build()
            .loadAd(request)
    }

    /**
     * This may run before a load finishes. In that case the pending load's onAdLoaded sees
     * isDestroyed and destroys the new ad itself.
     */
    override fun destroy() {
        logger.d("Destroying banner ad for Bigo Ads slot: ${getBigoSlotId(serverExtras)}")
        // Set first so callbacks arriving during teardown are dropped by their isDestroyed guards.
        isDestroyed = true
        // Detaches the interaction listener before destroying the ad, so the ad's events stop
        // reaching this adapter's handlers.
        bannerAd?.setAdInteractionListener(null)
        bannerAd?.destroy()
        bannerAd = null
        // With the listener dropped, any callback that passes its isDestroyed check at this moment
        // does nothing through the ?. calls.
        listener = null
    }

    private fun createLoadListener(slotId: String): AdLoadListener<BannerAd> {
        return object : AdLoadListener<BannerAd> {
            override fun onAdLoaded(ad: BannerAd) {
                // A load finishing after destroy would otherwise leak the ad.
                if (isDestroyed) {
                    ad.destroy()
                    return
                }

                // The creative id is passed to onAdLoaded in the extras built by
                // bigoCreativeIdExtras.
                val creativeId = ad.creativeId
                logger.d("Banner ad loaded for Bigo Ads slot: $slotId, creativeId: $creativeId")
                // Stored and wired before notifying, so destroy can release it even if the view
                // is never attached.
                bannerAd = ad
                ad.setAdInteractionListener(createInteractionListener(slotId))
                // The view is taken from the loaded ad, which also stays in bannerAd so destroy
                // can release it.
                listener?.onAdLoaded(ad.adView(), bigoCreativeIdExtras(creativeId))
            }

            override fun onError(error: AdError) {
                if (isDestroyed) return
                logger.e("Banner ad failed to load for Bigo Ads slot $slotId: ${error.code} ${error.message}")
                // Load failures are converted with toCloudXError, while errors after the load, in
                // the interaction listener, use toCloudXDisplayError.
                listener?.onAdError(error.toCloudXError())
            }
        }
    }

    private fun createInteractionListener(slotId: String): AdInteractionListener {
        return object : AdInteractionListener {
            override fun onAdError(error: AdError) {
                if (isDestroyed) return
                logger.e("Banner ad error for Bigo Ads slot $slotId: ${error.code} ${error.message}")
                listener?.onAdError(error.toCloudXDisplayError())
            }

            /**
             * One Bigo impression produces two CloudX callbacks: displayed, then impression.
             */
            override fun onAdImpression() {
                if (isDestroyed) return
                logger.d("Banner ad displayed for Bigo Ads slot: $slotId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked() {
                if (isDestroyed) return
                logger.d("Banner ad clicked for Bigo Ads slot: $slotId")
                listener?.onAdClicked()
            }

            /**
             * An open is only logged; the CloudX listener gets no callback for it.
             */
            override fun onAdOpened() {
                if (isDestroyed) return
                logger.d("Banner ad opened for Bigo Ads slot: $slotId")
            }

            /**
             * A Bigo close is reported to CloudX as onAdHidden.
             */
            override fun onAdClosed() {
                if (isDestroyed) return
                logger.d("Banner ad closed for Bigo Ads slot: $slotId")
                listener?.onAdHidden()
            }
        }
    }
}
