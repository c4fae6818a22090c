/*
 * Wraps a Vungle NativeAd so it can serve as a CloudX native adapter, and the adapter is itself
 * the Vungle listener. load checks for a placement ID and then for SDK initialization before it
 * creates the NativeAd and loads adm. onAdLoaded hands over a VungleCloudXNativeAd only when the
 * ad in the callback is the one the adapter still holds, and reports no fill otherwise. Other
 * callbacks are forwarded or logged, and destroy detaches the listener, unregisters the view and
 * clears both fields.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle
import com.vungle.ads.BaseAd
import com.vungle.ads.NativeAd
import com.vungle.ads.NativeAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import com.vungle.ads.internal.ui.view.MediaView
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Vungle native ad adapter for CloudX SDK.
 * Loads an ad via [NativeAd] and hands it to the listener as a [VungleCloudXNativeAd]
 * from [onAdLoaded]. Failures and lifecycle events are forwarded to the listener.
 *
 * Listener is nulled in destroy() to prevent leaks.
 */
class VungleNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    @Volatile private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger
) : CloudXNativeAdAdapter(),
    NativeAdListener {

    @Volatile
    private var nativeAd: NativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getVunglePlacementId(serverExtras)
        // The placement ID is checked before the SDK state, the reverse of the interstitial
        // adapter, so a run with bad extras and no initialization reports
        // ADAPTER_INVALID_SERVER_EXTRAS.
        if (placementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle placement ID is null or empty"))
            return
        }

        if (!VungleAds.isInitialized()) {
            logger.e("Vungle SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Vungle SDK not initialized"))
            return
        }

        logger.d("Loading native ad for Vungle placement: $placementId")
        // The listener is set before load(adm) so that the load result can reach onAdLoaded.
        nativeAd = NativeAd(context, placementId).also {
            it.setAdListener(this@VungleNativeAdapter)
            it.load(adm)
        }
    }

    override fun destroy() {
        val placementId = getVunglePlacementId(serverExtras)
        logger.d("Destroying native ad for Vungle placement: $placementId")
        // The ad's listener is removed before unregisterView, so no callbacks from this ad arrive
        // while it is being torn down.
        nativeAd?.apply {
            setAdListener(null)
            unregisterView()
        }
        nativeAd = null
        listener = null
    }

    // region NativeAdListener

    override fun onAdLoaded(baseAd: BaseAd) {
        // The volatile field is read once, so the null check, the identity check and the wrapper
        // all use the same reference.
        val vungleAd = nativeAd
        // Example: if load runs twice and the first ad's callback arrives after nativeAd already
        // points to the second ad, !== is true and the first ad is reported as no fill.
        if (vungleAd == null || vungleAd !== baseAd) {
            // The adapter was destroyed or reloaded before this callback arrived:
            // no ad is delivered, so report it as no fill.
            logger.w("Vungle onAdLoaded fired but native ad reference lost — treating as no fill")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError(
                    "Vungle onAdLoaded fired without a matching native ad reference"
                )
            )
            return
        }
        logger.d("Vungle native ad loaded for placement: ${baseAd.placementId}")
        val mediaView = MediaView(context)
        // isCurrentAd reads the field each time it is called, so it returns false once destroy or
        // a new load replaces the ad.
        val cloudXNativeAd =
            VungleCloudXNativeAd(
                vungleNativeAd = vungleAd,
                vungleMediaView = mediaView,
                logger = logger,
                isCurrentAd = { this@VungleNativeAdapter.nativeAd === vungleAd }
            )
        // The ad's creative ID goes with the load result as extras.
        listener?.onNativeAdLoaded(cloudXNativeAd, vungleCreativeIdExtras(baseAd))
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        logger.e("Vungle native ad failed to load for ${baseAd.placementId}: ${adError.errorMessage} (${adError.code})")
        listener?.onAdError(adError.convertToCloudXError())
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        logger.e("Vungle native ad failed to play for ${baseAd.placementId}: ${adError.errorMessage} (${adError.code})")
        // Marked as a show failure so that it is converted apart from load failures.
        listener?.onAdError(adError.convertToCloudXError(isShowFailure = true))
    }

    override fun onAdImpression(baseAd: BaseAd) {
        logger.d("Vungle native ad impression for ${baseAd.placementId}")
        listener?.onAdImpression()
    }

    override fun onAdClicked(baseAd: BaseAd) {
        logger.d("Vungle native ad clicked for ${baseAd.placementId}")
        listener?.onAdClicked()
    }

    override fun onAdStart(baseAd: BaseAd) {
        logger.d("Vungle native ad start for ${baseAd.placementId}")
    }

    /**
     * Unlike the interstitial adapter, the end of the ad is only logged; no hidden event is sent.
     */
    override fun onAdEnd(baseAd: BaseAd) {
        logger.d("Vungle native ad end for ${baseAd.placementId}")
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
        logger.d("Vungle native ad left application for ${baseAd.placementId}")
    }

    // endregion
}
