package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

/**
 * Banner / MREC adapter for Meta Audience Network: loads an AdView for the placement in the
 * server extras with the bid payload (adm) and forwards Meta's callbacks to the listener.
 */
internal class MetaAdViewAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXAdViewAdapter() {

    /**
     * Holds the view from load until destroy. It is null before load and after destroy.
     */
    private var adView: AdView? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getMetaPlacementId(serverExtras)
        if (placementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            // A missing placement reports one error, and no AdView is created.
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Meta placement ID is null or empty")
            )
            return
        }

        logger.d("Loading $adViewSize ad view for Meta placement: $placementId")

        // MREC gets Meta's 250 dp rectangle; every other size the 50 dp banner.
        val size = if (adViewSize == CloudXAdViewSize.MREC) AdSize.RECTANGLE_HEIGHT_250 else AdSize.BANNER_HEIGHT_50
        val view = AdView(context, placementId, size)
        // Stored before loadAd so destroy() can reach a view whose load is still running.
        adView = view
        // adm goes in as the bid payload. The load result arrives only through the listener.
        view.loadAd(
            view.buildLoadAdConfig()
                .withAdListener(createAdListener(placementId, view))
                .withBid(adm)
                .build()
        )
    }

    override fun destroy() {
        // The placement is re-read from the extras for the log, so it can be null when load
        // rejected it.
        logger.d("Destroying ad view for Meta placement: ${getMetaPlacementId(serverExtras)}")
        adView?.destroy()
        adView = null
        // Callbacks arriving after destroy are dropped.
        listener = null
    }

    /**
     * The view is captured so onAdLoaded hands the listener this AdView, not the Ad argument.
     */
    private fun createAdListener(placementId: String, view: AdView): AdListener =
        object : AdListener {
            override fun onError(ad: Ad?, adError: AdError?) {
                logger.e("Ad view error for Meta placement $placementId: ${adError?.errorMessage} (${adError?.errorCode})")
                // A null AdError maps to ADAPTER_INTERNAL_ERROR.
                listener?.onAdError(adError.toCloudXError())
            }

            override fun onAdLoaded(ad: Ad?) {
                logger.d("Ad view loaded for Meta placement: $placementId")
                listener?.onAdLoaded(view)
            }

            override fun onAdClicked(ad: Ad?) {
                logger.d("Ad view clicked for Meta placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onLoggingImpression(ad: Ad?) {
                logger.d("Ad view impression for Meta placement: $placementId")
                // Meta's single impression callback reports both displayed and impression.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }
        }
}
