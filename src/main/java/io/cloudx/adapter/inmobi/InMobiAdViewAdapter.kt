/*
 * Loads one InMobi banner from server-supplied markup for the CloudX ad view pipeline. load checks
 * SDK initialization and the placement ID, then builds an InMobiBanner sized in density-scaled
 * pixels and hands it the adm bytes. Results come back through the listener from createAdListener,
 * which forwards only load success, load failure, impression and click to CloudX. destroy releases
 * the banner and drops the CloudX listener, after which forwarded callbacks do nothing because
 * each one uses a safe call.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

/**
 * The implementation of [CloudXAdViewAdapter] for InMobi adapter.
 */
internal class InMobiAdViewAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
) : CloudXAdViewAdapter() {

    /**
     * Null until load passes both checks; destroy releases it and resets it to null.
     */
    private var bannerView: InMobiBanner? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Expecting InMobi SDK to be initialized already.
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
        // Zero and negative IDs are rejected along with null, so only a positive Long reaches the
        // InMobiBanner constructor; each failure path reports one error and returns before any
        // banner exists.
        if (placementId == null || placementId <= 0) {
            logger.e("InMobi placement ID is null or invalid")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "InMobi placement ID is null or invalid"
                )
            )
            return
        }

        logger.d("Loading banner ad for InMobi placement: $placementId")

        // Create InMobi banner
        bannerView = InMobiBanner(context, placementId).apply {
            // Set extras
            setExtras(getInMobiExtras(sdkVersion))

            // No animation
            setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)

            // Disable auto-refresh
            setEnableAutoRefresh(false)

            // Set listener
            setListener(createAdListener(placementId))

            // Calculate dimensions before setting layout params
            val (width, height) = when (adViewSize) {
                // standard and MREC get fixed dp sizes, and any other CloudXAdViewSize supplies
                // its own w and h.
                CloudXAdViewSize.standard -> 320 to 50
                CloudXAdViewSize.MREC -> 300 to 250
                else -> adViewSize.w to adViewSize.h
            }

            // Set layout parameters with converted pixels
            val density = this@InMobiAdViewAdapter.context.resources.displayMetrics.density
            // Sizes are in dp, so they are multiplied by display density and truncated: at density
            // 2.625, 320x50 becomes 840x131 pixels.
            layoutParams = FrameLayout.LayoutParams(
                (width * density).toInt(),
                (height * density).toInt()
            )
        }

        // Start loading the ad with server HTML (adm) as byte array
        logger.d("Starting to load banner ad for InMobi placement: $placementId")
        // Kotlin's toByteArray encodes the markup as UTF-8; the result of the load arrives through
        // the listener set above.
        bannerView?.load(adm.toByteArray())
    }

    override fun destroy() {
        // The placement ID is reread only for logging, so destroy also works when load never
        // created a banner.
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Destroying banner ad for InMobi placement: $placementId")
        bannerView?.destroy()
        bannerView = null
        listener = null
    }

    /**
     * Captures the placement ID so each callback's log names it; fetch, display, dismiss and
     * leave-app events are only logged.
     */
    private fun createAdListener(
        inMobiPlacementId: Long
    ) = object : BannerAdEventListener() {
        override fun onAdFetchSuccessful(ad: InMobiBanner, info: AdMetaInfo) {
            logger.d("Banner ad fetched for InMobi placement: $inMobiPlacementId")
        }

        override fun onAdFetchFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
            logger.e("Banner ad fetch failed for InMobi placement $inMobiPlacementId: ${status.message}")
        }

        override fun onAdLoadSucceeded(ad: InMobiBanner, info: AdMetaInfo) {
            logger.d("Banner ad loaded for InMobi placement: $inMobiPlacementId")
            listener?.onAdLoaded(ad)
        }

        override fun onAdLoadFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
            logger.e("Banner ad failed to load for InMobi placement $inMobiPlacementId with error: ${status.message} (${status.statusCode})")
            // Fetch failures above are only logged, so this is the callback that reports a load
            // error to CloudX.
            listener?.onAdError(status.convertToCloudXError())
        }

        override fun onAdImpression(ad: InMobiBanner) {
            logger.d("Banner ad impression logged for InMobi placement: $inMobiPlacementId")
            // One InMobi impression is reported to CloudX as displayed, then as an impression;
            // InMobi's own onAdDisplayed is only logged.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdClicked(ad: InMobiBanner, params: Map<Any, Any>) {
            logger.d("Banner ad clicked for InMobi placement: $inMobiPlacementId")
            listener?.onAdClicked()
        }

        override fun onAdDisplayed(ad: InMobiBanner) {
            logger.d("Banner ad displayed for InMobi placement: $inMobiPlacementId")
        }

        override fun onAdDismissed(ad: InMobiBanner) {
            logger.d("Banner ad dismissed for InMobi placement: $inMobiPlacementId")
        }

        override fun onUserLeftApplication(ad: InMobiBanner) {
            logger.d("User left application for InMobi placement: $inMobiPlacementId")
        }

        override fun onRewardsUnlocked(ad: InMobiBanner, rewards: Map<Any, Any>) {
            // Rewards are not part of the banner contract, so they are logged and not forwarded.
            logger.w("Unexpected reward on banner ad (not supported): $rewards")
        }
    }
}
