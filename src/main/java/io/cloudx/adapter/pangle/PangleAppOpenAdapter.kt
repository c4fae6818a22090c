/*
 * Loads a Pangle app open ad on a background thread and shows it on the main thread, passing
 * events to a CloudX app open listener. load checks the placement ID, sets the mediation user data
 * and the host app icon, then starts Pangle's load with the adm markup. A successful load stores
 * the ad in appOpenAd, which makes isAdReady return true. show attaches the interaction listener
 * just before it displays the ad in the activity from the show params. destroy sets isDestroyed,
 * which makes both load callbacks return without reporting anything.
 */
package io.cloudx.adapter.pangle

import android.content.Context
import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener

internal class PangleAppOpenAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    @Volatile private var listener: CloudXAppOpenAdapterListener?,
    private val logger: CloudXLogger
) : CloudXAppOpenAdapter() {

    override val loadThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.BACKGROUND

    /**
     * Tells the SDK to call show on the main thread.
     */
    override val showThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.MAIN

    /**
     * Holds the loaded ad, and a non-null value means the ad is ready. It is set by a successful
     * load and cleared by destroy.
     */
    @Volatile
    private var appOpenAd: PAGAppOpenAd? = null

    @Volatile
    private var isDestroyed = false

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getPanglePlacementId(serverExtras)
        // A missing or empty placement ID ends the load with an invalid-server-extras error before
        // Pangle is called.
        if (placementId.isNullOrEmpty()) {
            val message = "Pangle placement ID is null or empty for ad unit: $adUnitId"
            logger.e(message)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(message)
            )
            return
        }

        logger.d("Loading app open ad for Pangle placement: $placementId (adUnit: $adUnitId)")

        // Set on the shared PAGConfig on every load, before the request is built.
        PAGConfig.setUserData(pangleMediationUserData())

        // Hand the host app's icon to Pangle when one is set; otherwise only warn.
        val appliedIconId = context.applicationContext.applicationInfo.icon
        // applicationInfo.icon is 0 when the app declares no icon, so only a real resource ID is
        // passed to Pangle.
        if (appliedIconId != 0) {
            PAGConfig.setAppIconId(appliedIconId)
        } else {
            logger.w("Host app icon is unavailable; Pangle app open ads may not display correctly")
        }

        val request = PAGAppOpenRequest()
        // The adm string given at construction goes into the request as its ad string.
        request.setAdString(adm)
        PAGAppOpenAd.loadAd(placementId, request, createLoadListener(placementId))
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Here the placement ID is only logged and passed to the interaction listener, which is
        // why that listener takes a nullable String.
        val placementId = getPanglePlacementId(serverExtras)
        logger.d("Attempting to show app open ad for Pangle placement: $placementId")

        // The field is copied into a local, so a concurrent destroy cannot clear it between the
        // null check and the show call.
        val ad = appOpenAd
        if (ad == null) {
            logger.w("App open ad not ready to show for Pangle placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY
                    .toCloudXError("App open ad is not loaded or ready to play")
            )
            return
        }

        // The interaction listener is attached at show time, not at load time, so events are
        // forwarded only for an ad that is actually being shown.
        ad.setAdInteractionListener(createInteractionListener(placementId))
        logger.d("Showing app open ad for Pangle placement: $placementId")
        ad.show(params.activity)
    }

    /**
     * Returns true once a non-null ad has been stored and until destroy clears it.
     */
    override fun isAdReady(): Boolean =
        appOpenAd != null

    override fun destroy() {
        logger.d("Destroying app open ad")
        isDestroyed = true
        // Only the interaction listener is detached here; the ad itself is released just by
        // dropping the reference.
        appOpenAd?.setAdInteractionListener(null)
        appOpenAd = null
        listener = null
    }

    private fun createLoadListener(placementId: String) = object : PAGAppOpenAdLoadListener {
        override fun onAdLoaded(ad: PAGAppOpenAd?) {
            // A result that arrives after destroy is ignored, so nothing is stored or reported.
            if (isDestroyed) return
            // A null ad is reported as no fill.
            if (ad == null) {
                logger.e("App open ad loaded but ad object is null for placement: $placementId")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("Pangle returned null app open ad")
                )
                return
            }
            logger.d("App open ad loaded for Pangle placement: $placementId")
            appOpenAd = ad
            listener?.onAdLoaded()
        }

        override fun onError(code: Int, message: String?) {
            // A load error that arrives after destroy is also dropped.
            if (isDestroyed) return
            logger.e("App open ad failed to load for Pangle placement $placementId: code=$code, message=$message")
            listener?.onAdError(toPangleCloudXError(code, message))
        }
    }

    private fun createInteractionListener(placementId: String?) =
        object : PAGAppOpenAdInteractionListener {
            // Pangle's single showed event is reported to CloudX as both displayed and impression,
            // in that order.
            override fun onAdShowed() {
                logger.d("App open ad showed for Pangle placement: $placementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked() {
                logger.d("App open ad clicked for Pangle placement: $placementId")
                listener?.onAdClicked()
            }

            // Pangle's dismissal is passed on as CloudX's hidden callback.
            override fun onAdDismissed() {
                logger.d("App open ad hidden for Pangle placement: $placementId")
                listener?.onAdHidden()
            }
        }
}
