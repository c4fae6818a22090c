package io.cloudx.adapter.mintegral

import android.os.Bundle
import android.view.ViewGroup

import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Wraps one Mintegral splash ad as an app open ad: preloads it from the bid token and shows it in
 * the activity's content view. The splash handler needs no context until it is shown.
 */
internal class MintegralAppOpenAdapter(
    private val serverExtras: Bundle,
    private val adm: String, // Bid token passed to preLoadByToken
    private var listener: CloudXAppOpenAdapterListener?,
    private val logger: CloudXLogger
) : CloudXAppOpenAdapter() {

    /**
     * Created by a load that passes its checks and cleared by destroy; show and isAdReady treat
     * null as not ready.
     */
    private var splashHandler: MBSplashHandler? = null

    /**
     * Same checks in the same order as the other Mintegral adapters: SDK ready, placement ID, ad
     * unit ID, then bid token; the first failure reports one error and stops.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        // Checked first, so no handler is created before the SDK is ready.
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Mintegral SDK not initialized"))
            return
        }

        val placementId = getMintegralPlacementId(serverExtras)
        val unitId = getMintegralAdUnitId(serverExtras)

        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral placement ID is null or empty"))
            return
        }

        if (unitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral ad unit ID is null or empty"))
            return
        }

        // An empty token stops the load before any handler exists, so a later show reports the
        // handler as null.
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral bid token (adm) is empty"))
            return
        }

        logger.d("Loading app open ad for Mintegral placement: $placementId, adUnit: $unitId")

        // Both listeners are set before preLoadByToken, so no load or show callback can arrive
        // without one.
        val handler = MBSplashHandler(placementId, unitId)
        splashHandler = handler
        handler.setSplashLoadListener(MintegralSplashLoadListener(placementId))
        handler.setSplashShowListener(MintegralSplashShowListener(placementId))
        // The load result arrives only through the load listener.
        handler.preLoadByToken(adm)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = getMintegralPlacementId(serverExtras)
        logger.d("Attempting to show app open ad for Mintegral placement: $placementId")

        val handler = splashHandler
        if (handler == null) {
            logger.w("App open ad handler is null")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("App open ad handler is null"))
            return
        }

        // Readiness is checked against the same token used for the preload. A load that failed or
        // hasn't finished reports not ready.
        if (!handler.isReady(adm)) {
            val errorMessage = "App open ad is not ready to show (isReady=false)"
            logger.w(errorMessage)
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(errorMessage))
            return
        }

        // The splash is laid over the activity's content view.
        val container = params.activity.findViewById<ViewGroup>(android.R.id.content)
        // With no content view nothing is shown, and the error is reported as a missing activity.
        if (container == null) {
            logger.e("Activity has no content view to show the Mintegral app open ad in")
            listener?.onAdError(CloudXErrorCode.ADAPTER_MISSING_ACTIVITY.toCloudXError("Activity has no content view"))
            return
        }

        logger.d("Showing app open ad for Mintegral placement: $placementId")
        // The show outcome arrives only through the show listener.
        handler.show(container, adm)
    }

    /**
     * False before any load, after destroy, and while the token's ad is not ready.
     */
    override fun isAdReady(): Boolean =
        splashHandler?.isReady(adm) == true

    /**
     * Releases the splash handler; callbacks still in flight reach a null listener and are ignored.
     */
    override fun destroy() {
        val placementId = getMintegralPlacementId(serverExtras)
        logger.d("Destroying app open ad for Mintegral placement: $placementId")
        splashHandler?.onDestroy()
        splashHandler = null
        listener = null
    }

    /**
     * Inner class so each callback reads the current listener and handler fields. After destroy
     * both are null.
     */
    private inner class MintegralSplashLoadListener(
        private val placementId: String
    ) : MBSplashLoadListener {

        override fun onLoadSuccessed(ids: MBridgeIds?, reqType: Int) {
            // Read from the handler field, so after destroy it is null and passed on as null.
            val creativeId = splashHandler?.creativeIdWithUnitId
            logger.d("App open ad loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            listener?.onAdLoaded(creativeId.mintegralCreativeIdExtras())
        }

        override fun onLoadFailed(ids: MBridgeIds?, errorMessage: String?, reqType: Int) {
            logger.e("App open ad failed to load for Mintegral placement $placementId: $errorMessage")
            // Load failures carry only Mintegral's message text, with no numeric code.
            listener?.onAdError(errorMessage.toMintegralError())
        }

        /**
         * Only logged; nothing is forwarded.
         */
        override fun isSupportZoomOut(ids: MBridgeIds?, support: Boolean) {
            logger.d("App open ad zoom out support for Mintegral placement $placementId: $support")
        }
    }

    private inner class MintegralSplashShowListener(
        private val placementId: String
    ) : MBSplashShowListener {

        /**
         * One show callback is reported as both displayed and impression, in that order.
         */
        override fun onShowSuccessed(ids: MBridgeIds?) {
            logger.d("App open ad displayed for Mintegral placement: $placementId")
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onShowFailed(ids: MBridgeIds?, errorMessage: String?) {
            logger.e("App open ad failed to show for Mintegral placement $placementId: $errorMessage")
            // A null message becomes "[Mintegral] Ad display failed".
            listener?.onAdError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("[Mintegral] ${errorMessage ?: "Ad display failed"}"))
        }

        override fun onAdClicked(ids: MBridgeIds?) {
            logger.d("App open ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onDismiss(ids: MBridgeIds?, type: Int) {
            logger.d("App open ad closed for Mintegral placement: $placementId, type: $type")
            // Reported as hidden whatever the dismiss type.
            listener?.onAdHidden()
        }

        override fun onAdTick(ids: MBridgeIds?, millisUntilFinished: Long) {
            // No specific callback for this in CloudX
        }

        override fun onZoomOutPlayStart(ids: MBridgeIds?) {
            logger.d("App open ad zoom out started for Mintegral placement: $placementId")
        }

        override fun onZoomOutPlayFinish(ids: MBridgeIds?) {
            logger.d("App open ad zoom out finished for Mintegral placement: $placementId")
        }
    }
}
