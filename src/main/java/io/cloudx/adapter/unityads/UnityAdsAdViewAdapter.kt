/*
 * Adapts a Unity Ads banner to the CloudX ad-view adapter contract. load checks that Unity Ads is
 * initialized and that a placement ID is present, maps the requested size, and asks Unity Ads to
 * load a banner with the bid markup and mediation info attached. A successful result is kept in
 * bannerAd, and its view is handed to the listener on the main thread. Display, click and
 * show-failure events flow through a BannerShowListener into the same listener. destroy sets the
 * destroyed flag and drops both the banner and the listener, so later results are either discarded
 * or reach no one.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.unity3d.ads.BannerAd
import com.unity3d.ads.BannerConfiguration
import com.unity3d.ads.BannerShowListener
import com.unity3d.ads.BannerSize
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

/**
 * listener is a var so that destroy can clear it; after that, every callback's safe call does
 * nothing.
 */
internal class UnityAdsAdViewAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
) : CloudXAdViewAdapter() {

    /**
     * Holds the current banner, which is cleared by expiry or destroy. The posted load callback
     * compares it by identity to detect a banner that has since expired or been replaced.
     */
    private var bannerAd: BannerAd? = null
    /**
     * Lets onAdLoaded reach the listener on the main thread whichever thread Unity Ads calls back
     * on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read from both the load callback and the posted runnable; destroy sets it and each load
     * resets it.
     */
    private val destroyed = AtomicBoolean(false)

    private fun mediationInfo(): MediationInfo =
        MediationInfo(
            /* mediationName = */ "cloudx",
            /* mediationVersion = */ sdkVersion,
            /* adapterVersion = */ AdapterVersion,
        )

    override fun load(params: CloudXAdapterLoadParams) {
        // Resetting here lets an adapter reused after destroy deliver a new banner; without it,
        // every later load would be dropped in onAdLoaded.
        destroyed.set(false)
        if (!UnityAds.isInitialized()) {
            val errorMessage = "Unity Ads SDK not initialized"
            logger.e(errorMessage)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    errorMessage
                )
            )
            return
        }

        val placementId = serverExtras.getUnityAdsPlacementId()
        // Fails fast with ADAPTER_INVALID_SERVER_EXTRAS before any Unity Ads load call.
        if (placementId.isNullOrEmpty()) {
            val errorMessage = "Unity Ads placement ID is null or empty"
            logger.e(errorMessage)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    errorMessage
                )
            )
            return
        }

        logger.d("Loading banner ad for Unity Ads placement: $placementId")

        // standard becomes 320x50 and MREC becomes 300x250; any other size passes its own w and h
        // through, so a 728x90 size becomes BannerSize(728, 90).
        val size = when (adViewSize) {
            CloudXAdViewSize.standard -> BannerSize(320, 50)
            CloudXAdViewSize.MREC -> BannerSize(300, 250)
            else -> BannerSize(adViewSize.w, adViewSize.h)
        }

        // This listener is bound into the banner configuration. onImpression reports both
        // displayed and impression, because Unity Ads gives no separate display event here.
        val bannerListener = object : BannerShowListener {
            override fun onImpression(bannerAd: BannerAd) {
                logger.d("Banner ad shown for Unity Ads placement: $placementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onClicked(bannerAd: BannerAd) {
                logger.d("Banner ad clicked for Unity Ads placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onFailedToShow(bannerAd: BannerAd, error: UnityAdsError) {
                logger.e("Banner ad failed to show for Unity Ads placement $placementId: ${error.message}")
                listener?.onAdError(error.toCloudXError())
            }
        }

        val config = BannerConfiguration.Builder(
            /* placementId = */ placementId,
            /* size = */ size,
            /* displayListener = */ bannerListener
        )
            .withAdMarkup(adm)
            .withMediationInfo(mediationInfo())
            .build()

        BannerAd.load(config, object : LoadListener<BannerAd> {
            override fun onAdLoaded(unityAd: BannerAd?, error: UnityAdsError?) {
                // Success needs both a non-null ad and a null error; any other combination takes
                // the failure branch.
                if (unityAd != null && error == null) {
                    logger.d("Banner ad loaded for Unity Ads placement: $placementId")
                    if (destroyed.get()) {
                        // Adapter was destroyed before Unity finished loading — do not
                        // store this ad or notify the listener.
                        logger.d("Ignoring loaded banner after adapter destroy for Unity Ads placement: $placementId")
                        return
                    }
                    bannerAd = unityAd
                    // Expiry clears the field, so the posted check below sees a mismatch if it has
                    // not yet run.
                    unityAd.setOnAdExpired {
                        logger.d("Banner ad expired for Unity Ads placement: $placementId")
                        bannerAd = null
                    }
                    // destroy, expiry or another load can happen between posting and running, so
                    // the runnable re-checks both conditions and reports only a banner that is
                    // still current.
                    mainHandler.post {
                        if (destroyed.get() || bannerAd !== unityAd) {
                            return@post
                        }
                        listener?.onAdLoaded(unityAd.view)
                    }
                } else {
                    logger.e("Banner ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                    // A null error falls back to ADAPTER_INTERNAL_ERROR with a fixed message, so
                    // the listener always receives an error object.
                    listener?.onAdError(
                        error?.toCloudXError()
                            ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[Unity Ads] Unknown load error")
                    )
                }
            }
        })
    }

    /**
     * The pending Unity load is not cancelled; the destroyed flag makes its callback discard the
     * ad, and nulling listener silences later show events.
     */
    override fun destroy() {
        val placementId = serverExtras.getUnityAdsPlacementId()
        logger.d("Destroying banner ad for Unity Ads placement: $placementId")
        destroyed.set(true)
        bannerAd = null
        listener = null
    }
}
