/*
 * Loads a bidded Meta interstitial and shows it on request, reporting each outcome to the
 * listener. load builds the InterstitialAd and keeps it in `ad`. show and isAdReady then read that
 * ad's loaded and invalidated flags, so load must run first. Each Meta callback forwards through
 * the nullable `listener` field, so once destroy clears it, later callbacks reach no one.
 */
package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Interstitial adapter for Meta Audience Network: loads the placement from the server extras
 * with the bid payload (adm) and forwards Meta's callbacks to the listener until destroy().
 */
internal class MetaInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {

    /**
     * Null before a load that passes the placement check, and again after destroy; show and
     * isAdReady both treat null as not ready.
     */
    private var ad: InterstitialAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getMetaPlacementId(serverExtras)
        // A missing or empty placement stops load before any Meta object is built, so `ad` keeps
        // whatever value it held before.
        if (placementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Meta placement ID is null or empty")
            )
            return
        }

        logger.d("Loading interstitial ad for Meta placement: $placementId")

        val interstitial = InterstitialAd(context, placementId)
        // Stored before loadAd so destroy() can release an ad whose load is still running.
        ad = interstitial
        interstitial.loadAd(
            interstitial.buildLoadAdConfig()
                .withAdListener(createInterstitialAdListener(placementId))
                .withBid(adm)
                .build()
        )
    }

    override fun show(params: CloudXAdapterShowParams) {
        // The placement is read again from the server extras because it is not kept as a field; it
        // is used only for logging here.
        val placementId = getMetaPlacementId(serverExtras)
        logger.d("Attempting to show interstitial ad for Meta placement: $placementId")

        // Same rule as rewarded: loaded and not invalidated shows; loaded but invalidated is
        // expired; anything else is not ready.
        if (ad?.isAdLoaded == true && ad?.isAdInvalidated == false) {
            ad?.show()
        } else if (ad?.isAdLoaded == true) {
            logger.w("Interstitial ad invalidated for Meta placement: $placementId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Interstitial ad is invalidated"))
        } else {
            logger.w("Interstitial ad not ready to show for Meta placement: $placementId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial ad is not loaded"))
        }
    }

    /**
     * Uses the same test as show's first branch. For example, an ad that is loaded but invalidated
     * gives false here, and show reports ADAPTER_AD_EXPIRED for it.
     */
    override fun isAdReady(): Boolean = ad?.let { it.isAdLoaded && !it.isAdInvalidated } ?: false

    override fun destroy() {
        logger.d("Destroying interstitial ad for Meta placement: ${getMetaPlacementId(serverExtras)}")
        ad?.destroy()
        ad = null
        // Clearing the listener makes callbacks that Meta delivers after destroy fall through the
        // null-safe calls.
        listener = null
    }

    private fun createInterstitialAdListener(placementId: String): InterstitialAdListener =
        object : InterstitialAdListener {
            override fun onAdLoaded(ad: Ad?) {
                logger.d("Interstitial ad loaded for Meta placement: $placementId")
                listener?.onAdLoaded()
            }

            override fun onError(ad: Ad?, adError: AdError?) {
                logger.e("Interstitial ad error for Meta placement $placementId: ${adError?.errorMessage} (${adError?.errorCode})")
                // A null adError, or a code not listed in the mapping, becomes
                // ADAPTER_INTERNAL_ERROR; Meta's code and message are kept in the error text.
                listener?.onAdError(adError.toCloudXError())
            }

            override fun onInterstitialDisplayed(ad: Ad?) {
                logger.d("Interstitial ad displayed for Meta placement: $placementId")
                // Meta reports displayed and impression through separate callbacks here, unlike
                // the ad view adapter, which sends both from its impression callback.
                listener?.onAdDisplayed()
            }

            override fun onLoggingImpression(ad: Ad?) {
                logger.d("Interstitial ad impression for Meta placement: $placementId")
                listener?.onAdImpression()
            }

            override fun onAdClicked(ad: Ad?) {
                logger.d("Interstitial ad clicked for Meta placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onInterstitialDismissed(ad: Ad?) {
                logger.d("Interstitial ad dismissed for Meta placement: $placementId")
                listener?.onAdHidden()
            }
        }
}
