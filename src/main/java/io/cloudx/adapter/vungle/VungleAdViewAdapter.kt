/*
 * Wraps a Vungle banner view as a CloudX ad-view adapter. load checks that the Vungle SDK is
 * initialized and that a placement ID is present in the server extras, maps the CloudX size to a
 * Vungle size, then builds a VungleBannerView and starts loading it with the adm string. The
 * banner's listener turns Vungle callbacks into CloudX listener calls and hands over the stored
 * bannerView once loading succeeds. destroy detaches that listener before finishing the banner,
 * then clears both the view and the CloudX listener field.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle
import com.vungle.ads.BannerAdListener
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleAdSize
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleBannerView
import com.vungle.ads.VungleError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

internal class VungleAdViewAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger
) : CloudXAdViewAdapter() {

    /**
     * Set in load before loading starts, read by onAdLoaded when the callback fires, and cleared
     * in destroy.
     */
    private var bannerView: VungleBannerView? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Fails fast with ADAPTER_NOT_INITIALIZED, so no banner is created and bannerView keeps
        // its previous value.
        if (!VungleAds.isInitialized()) {
            logger.e("Vungle SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Vungle SDK not initialized"
                )
            )
            return
        }

        val vunglePlacementId = getVunglePlacementId(serverExtras)
        // A null or empty placement fails with ADAPTER_INVALID_SERVER_EXTRAS before any view is
        // created.
        if (vunglePlacementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Vungle placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading banner ad for Vungle placement: $vunglePlacementId")

        // Only standard and MREC have their own mappings; any other CloudXAdViewSize falls back to
        // the standard Vungle banner size.
        val size = when (adViewSize) {
            CloudXAdViewSize.standard -> VungleAdSize.BANNER
            CloudXAdViewSize.MREC -> VungleAdSize.MREC
            else -> VungleAdSize.BANNER
        }

        val banner = VungleBannerView(context, vunglePlacementId, size)
        // Stored before load is called so that onAdLoaded can read the view back from this field.
        bannerView = banner
        // Passes the listener value at this moment, so the Vungle listener keeps its own reference
        // even after destroy nulls the field; clearing adListener in destroy is what stops
        // forwarding.
        banner.adListener = createAdListener(vunglePlacementId, listener)
        banner.setAdapterAdFormat(AdapterAdFormat)

        logger.d("Starting to load banner ad for Vungle placement: $vunglePlacementId")
        // The adm string is passed unchanged to the Vungle load call, and the outcome arrives only
        // through the listener set above.
        banner.load(adm)
    }

    override fun destroy() {
        val vunglePlacementId = getVunglePlacementId(serverExtras)
        logger.d("Destroying banner ad for Vungle placement: $vunglePlacementId")

        // adListener is cleared before finishAd, so any callback raised while the banner is
        // finished has no listener to reach.
        bannerView?.apply {
            adListener = null
            finishAd()
        }
        bannerView = null
        listener = null
    }

    private fun createAdListener(
        vunglePlacementId: String,
        listener: CloudXAdViewAdapterListener?
    ): BannerAdListener {
        return object : BannerAdListener {
            override fun onAdLoaded(baseAd: BaseAd) {
                logger.d("Banner ad loaded for Vungle placement: $vunglePlacementId")
                // The field is read again at callback time; if destroy has already cleared it, the
                // load is reported as ADAPTER_INVALID_LOAD_STATE instead of handing back a view.
                val view = bannerView
                if (view != null) {
                    // Centers the creative inside the banner view before the view is passed to the
                    // listener.
                    view.gravity = android.view.Gravity.CENTER
                    listener?.onAdLoaded(
                        view,
                        vungleCreativeIdExtras(baseAd)
                    )
                } else {
                    val message = "Vungle onAdLoaded fired but bannerView was null (placement: $vunglePlacementId)"
                    logger.e(message)
                    listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE.toCloudXError(message))
                }
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                logger.e(
                    "Banner ad failed to load for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})"
                )
                listener?.onAdError(adError.convertToCloudXError())
            }

            override fun onAdStart(baseAd: BaseAd) {
                logger.d("Banner ad started for Vungle placement: $vunglePlacementId")
            }

            /**
             * A single Vungle impression is reported to CloudX as displayed and then as an
             * impression, in that order.
             */
            override fun onAdImpression(baseAd: BaseAd) {
                logger.d("Banner ad impression logged for Vungle placement: $vunglePlacementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                logger.e(
                    "Banner ad failed to play for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})"
                )
                // isShowFailure marks this as a playback error, not a load error.
                listener?.onAdError(adError.convertToCloudXError(isShowFailure = true))
            }

            override fun onAdClicked(baseAd: BaseAd) {
                logger.d("Banner ad clicked for Vungle placement: $vunglePlacementId")
                listener?.onAdClicked()
            }

            override fun onAdLeftApplication(baseAd: BaseAd) {
                logger.d("Banner ad left application for Vungle placement: $vunglePlacementId")
                // No banner listener callback for leaving the application; only logged.
            }

            /**
             * The end of the banner ad is reported to CloudX as onAdHidden.
             */
            override fun onAdEnd(baseAd: BaseAd) {
                logger.d("Banner ad ended for Vungle placement: $vunglePlacementId")
                listener?.onAdHidden()
            }
        }
    }

    private companion object {
        /**
         * Passed to setAdapterAdFormat in load to tag the banner with this adapter's format.
         */
        const val AdapterAdFormat = "CloudXAdViewAdapter"
    }
}
