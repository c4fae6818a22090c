package io.cloudx.adapter.moloco

import android.os.Bundle
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Moloco Native Ad Adapter for CloudX SDK
 *
 * This adapter wraps the Moloco SDK's NativeAd and exposes CloudX-compatible listener callbacks
 * for impression, ad clicks, and errors. It also provides a `destroy()` function
 * to clean up any references and release resources.
 */
class MolocoNativeAdapter(
    private val serverExtras: Bundle,
    private val isNativeInAdView: Boolean,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    // Internal reference to the loaded Moloco Native Ad
    @Volatile
    private var nativeAd: NativeAd? = null

    /**
     * Creates a Moloco native ad and immediately loads it using the provided ADM.
     * The adapter only reports `onNativeAdLoaded` / `onAdError` to the CloudX listener.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        // Loading stops before any Moloco call when the SDK is not ready, so no ad object is
        // created and the listener gets exactly one error.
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
        // Both a missing key and an empty string are rejected here, so createNativeAd is never
        // called with a blank placement.
        if (molocoPlacementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Moloco placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading native ad for Moloco placement: $molocoPlacementId")

        // Create a Moloco Native Ad instance with mediation info
        Moloco.createNativeAd(getMolocoMediationInfo(), molocoPlacementId, null) { nativeAd, error ->
            if (nativeAd == null) {
                // A null ad with a null error still reports a failure, so the caller is never left
                // waiting without a callback.
                val cloudXError = error?.toCloudXError()
                    ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Moloco failed to create native ad")
                logger.e("Native ad create failed for Moloco placement $molocoPlacementId: ${cloudXError.message}")
                listener?.onAdError(cloudXError)
                return@createNativeAd
            }

            // The field is set before load starts because onAdLoadSuccess reads it, not the
            // callback argument, to build the CloudX ad.
            this.nativeAd = nativeAd

            // Register interaction listener
            val interactionListener = NativeAdInteractionAndLoadListener(molocoPlacementId)
            // One object serves as both interaction and load listener, so impressions and clicks
            // report under the same placement as the load.
            nativeAd.interactionListener = interactionListener

            // Load ad using provided ADM from the CloudX server
            nativeAd.load(adm, interactionListener) // load(serverBid, onLoadListener)
        }
    }

    /**
     * Triggers impression handling when ad is attached to a container for
     * in-adview rendering.
     */
    override fun onAttachedToAdViewContainer() {
        // Impressions are only forced here for in-adview rendering; otherwise they arrive through
        // onImpressionHandled.
        if (isNativeInAdView) {
            nativeAd?.handleImpression()
        }
    }

    /**
     * Cleans up the Moloco ad instance and avoids memory leaks by
     * clearing references and letting the SDK release resources.
     */
    override fun destroy() {
        val molocoPlacementId = getMolocoPlacementId(serverExtras)
        logger.d("Destroying native ad for Moloco placement: $molocoPlacementId")
        nativeAd?.destroy()
        // Clearing the field makes any ad handed out earlier fail its ownership check, and a late
        // load success then reports an invalid load state.
        nativeAd = null
        // With the listener cleared, any callbacks Moloco sends after destroy are dropped rather
        // than reaching a released caller.
        listener = null
    }

    /**
     * Nested listener class to handle:
     * - AdLoad callbacks (onAdLoadSuccess / onAdLoadFailed)
     * - Ad interaction events (impression, clicks)
     */
    private inner class NativeAdInteractionAndLoadListener(
        private val placementId: String
    ) : NativeAd.InteractionListener, AdLoad.Listener {

        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            val ad = nativeAd
            // This happens if destroy ran between load and success; it is reported as an error
            // rather than delivering an ad that has already been destroyed.
            if (ad == null) {
                val msg = "Moloco onAdLoadSuccess fired but nativeAd was null (placement: $placementId)"
                logger.e(msg)
                listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE.toCloudXError(msg))
                return
            }
            val assets = ad.assets
            // A loaded ad without assets cannot be rendered, so it is reported as a failure
            // instead of a load.
            if (assets == null) {
                val msg = "Moloco native ad assets are null (placement: $placementId)"
                logger.e(msg)
                listener?.onAdError(CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(msg))
                return
            }

            // The ownership check compares references, so the ad stays valid only while this
            // adapter still holds that same instance; a destroy or a reload with a new ad
            // invalidates it.
            logger.d("Native ad loaded for Moloco placement: $placementId")
            // Return the ad to the CloudX SDK through the onNativeAdLoaded callback
            listener?.onNativeAdLoaded(
                MolocoCloudXNativeAd(
                    molocoNativeAd = ad,
                    assets = assets,
                    logger = logger,
                    isCurrentAd = { nativeAd === ad }, // reference identity check
                    handleImpressionInPrepare = !isNativeInAdView
                )
            )
        }

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Native ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError())
        }

        override fun onImpressionHandled() {
            logger.d("Native ad impression for Moloco placement: $placementId")
            listener?.onAdImpression()
        }

        override fun onGeneralClickHandled() {
            logger.d("Native ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }
    }
}
