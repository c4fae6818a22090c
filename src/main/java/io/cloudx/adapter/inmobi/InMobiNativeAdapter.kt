/*
 * Loads an InMobi native ad from bid markup, checks the response, downloads its icon off the main
 * thread, and reports the result to a CloudX listener on the main thread. load checks that the SDK
 * is initialized and the placement ID is valid, then creates the InMobiNative with the callback
 * object from createAdListener. On success, the icon fetch runs on a single-thread executor, and
 * the finished ad is built inside a post to the main handler. The volatile nativeAd and listener
 * fields are shared across these threads. destroy clears both fields and shuts the executor, so
 * any callback that arrives later sees the change and drops its work.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiNative
import com.inmobi.ads.listeners.NativeAdEventListener
import com.inmobi.media.ads.nativeAd.InMobiNativeImage
import com.inmobi.sdk.InMobiSdk
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * CloudX native adapter that wraps one InMobiNative at a time; after destroy its executor accepts
 * no more icon work, so a later load cannot deliver an ad.
 */
internal class InMobiNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val localExtras: Map<String, Any?>,
    private val adm: String,
    @Volatile private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
) : CloudXNativeAdAdapter() {

    /**
     * The current ad: callbacks compare their ad to this reference, and null means destroyed.
     */
    @Volatile
    private var nativeAd: InMobiNative? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs one icon download at a time so network I/O never blocks the main thread.
     */
    private val imageExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun load(params: CloudXAdapterLoadParams) {
        if (!InMobiSdk.isSDKInitialized()) {
            val error = "InMobi SDK not initialized"
            logger.e(error)
            listener?.onAdError(
                toCloudXError(
                    CloudXErrorCode.ADAPTER_NOT_INITIALIZED,
                    error
                )
            )
            return
        }

        val placementId = serverExtras.getInMobiPlacementId()
        if (placementId == null || placementId <= 0L) {
            val error = "InMobi placement ID is null or invalid"
            logger.e(error)
            listener?.onAdError(
                toCloudXError(
                    CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS,
                    error
                )
            )
            return
        }

        logger.d("Loading native ad for InMobi placement: $placementId")
        // The server extra gives seconds and is used in milliseconds as both the connect and read
        // timeout; a value of 5 gives 5000 ms, and a missing key gives 10 s, or 10000 ms.
        val imageTaskTimeoutMillis = TimeUnit.SECONDS.toMillis(
            serverExtras.getInt(
                KEY_IMAGE_TASK_TIMEOUT_SECONDS,
                DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS
            ).toLong()
        ).toInt()

        // The field is set before load starts, so the success callback can match its ad against
        // it; extras are applied inside apply before load is called.
        nativeAd = InMobiNative(context, placementId, createAdListener(placementId, imageTaskTimeoutMillis)).apply {
            extras = getInMobiExtras(sdkVersion)
            load(adm.toByteArray())
        }
    }

    override fun destroy() {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Destroying native ad for InMobi placement: $placementId")

        // Views are untracked before the ad is destroyed and the reference dropped.
        nativeAd?.unTrackViews()
        nativeAd?.destroy()
        nativeAd = null
        // With the listener null, every later callback and any pending post reports nothing.
        listener = null
        // Interrupts an icon download in progress and makes later execute calls throw
        // RejectedExecutionException.
        imageExecutor.shutdownNow()
    }

    private fun createAdListener(
        placementId: Long,
        imageTaskTimeoutMillis: Int
    ) = object : NativeAdEventListener() {

        override fun onAdLoadSucceeded(ad: InMobiNative, adMetaInfo: AdMetaInfo) {
            // An ad that is not the current one, for example a callback after destroy has set the
            // field to null, is reported as no fill to any listener still set.
            if (nativeAd == null || nativeAd !== ad) {
                logger.w("Native ad load callback ignored for stale InMobi placement: $placementId")
                listener?.onAdError(
                    toCloudXError(
                        CloudXErrorCode.ADAPTER_NO_FILL,
                        "Native ad load callback did not match current ad"
                    )
                )
                return
            }

            // The title is the only asset this code requires; a missing icon is allowed and yields
            // a null drawable.
            if (ad.adTitle.isNullOrEmpty()) {
                val error = "Native ad response is missing required assets"
                logger.e(error)
                listener?.onAdError(
                    toCloudXError(
                        CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS,
                        error
                    )
                )
                return
            }

            logger.d("Native ad loaded for InMobi placement: $placementId")

            try {
                imageExecutor.execute {
                    val iconDrawable = fetchNativeAdIcon(
                        image = ad.adIcon,
                        timeoutMillis = imageTaskTimeoutMillis
                    )

                    mainHandler.post {
                        // Drop the result if the ad was replaced or the adapter destroyed meanwhile
                        if (nativeAd !== ad || listener == null) {
                            return@post
                        }

                        // The creative ID is forwarded under "creative_id" only when it is
                        // non-blank; otherwise the extras are null.
                        val auctionExtras = adMetaInfo.creativeID
                            ?.takeIf { it.isNotBlank() }
                            ?.let { Bundle(1).apply { putString("creative_id", it) } }

                        // The aspect ratio is read when the ad is built, and isCurrentAd lets the
                        // wrapper check later whether this ad has been replaced or destroyed.
                        listener?.onNativeAdLoaded(
                            InMobiCloudXNativeAd(
                                inMobiNative = ad,
                                iconDrawable = iconDrawable,
                                mediaContentAspectRatio = getNativeAdMediaContentAspectRatio(),
                                logger = logger,
                                isCurrentAd = { nativeAd === ad }
                            ),
                            auctionExtras
                        )
                    }
                }
            } catch (e: RejectedExecutionException) {
                logger.w("Native ad icon fetch skipped because adapter was destroyed")
            }
        }

        override fun onAdLoadFailed(ad: InMobiNative, status: InMobiAdRequestStatus) {
            logger.e("Native ad failed to load for InMobi placement $placementId with error: ${status.message} (${status.statusCode})")
            // The InMobi status is converted into a CloudX error for the listener.
            listener?.onAdError(status.convertToCloudXError())
        }

        override fun onAdImpression(ad: InMobiNative) {
            logger.d("Native ad impression for InMobi placement: $placementId")
            listener?.onAdImpression()
        }

        override fun onAdClicked(ad: InMobiNative) {
            logger.d("Native ad clicked for InMobi placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onUserWillLeaveApplication(ad: InMobiNative) {
            logger.d("Native ad user left application for InMobi placement: $placementId")
        }

        override fun onAdFullScreenDisplayed(ad: InMobiNative) {
            logger.d("Native ad fullscreen displayed for InMobi placement: $placementId")
        }

        override fun onAdFullScreenDismissed(ad: InMobiNative) {
            logger.d("Native ad fullscreen dismissed for InMobi placement: $placementId")
        }
    }

    /**
     * Any Number is accepted, so an Int 2 gives 2.0f; a missing key or a non-numeric value such as
     * the String "1.5" gives the default of 1.91f.
     */
    private fun getNativeAdMediaContentAspectRatio(): Float {
        return when (val value = localExtras[KEY_NATIVE_AD_MEDIA_CONTENT_ASPECT_RATIO]) {
            is Number -> value.toFloat()
            else -> DEFAULT_MEDIA_CONTENT_ASPECT_RATIO
        }
    }

    /**
     * Returns null, never throws, when the URL is missing, blank, not http(s), undecodable or
     * unreachable; a null icon still lets the ad load.
     */
    private fun fetchNativeAdIcon(image: InMobiNativeImage?, timeoutMillis: Int): Drawable? {
        val iconUrl = image?.url
        if (iconUrl.isNullOrBlank()) {
            logger.d("Native ad icon URL is null or blank")
            return null
        }

        if (!isSupportedIconUrl(iconUrl)) {
            logger.w("Rejecting non-http(s) native ad icon URL: $iconUrl")
            return null
        }

        return try {
            val connection = URL(iconUrl).openConnection()
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            // use closes the stream even if decoding fails; decodeStream returns null for data
            // that is not an image, which gives a null drawable.
            connection.getInputStream().use { inputStream ->
                BitmapFactory.decodeStream(inputStream)?.let { bitmap ->
                    BitmapDrawable(context.applicationContext.resources, bitmap)
                }
            }
        } catch (e: Exception) {
            logger.w("Failed to fetch native ad icon from URL: $iconUrl (${e.message})")
            null
        }
    }

    companion object {
        private const val DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS = 10

        private const val KEY_IMAGE_TASK_TIMEOUT_SECONDS = "image_task_timeout_seconds"

        private const val DEFAULT_MEDIA_CONTENT_ASPECT_RATIO = 1.91f

        private const val KEY_NATIVE_AD_MEDIA_CONTENT_ASPECT_RATIO =
            "native_ad_media_content_aspect_ratio"

        internal fun isSupportedIconUrl(iconUrl: String): Boolean {
            val scheme = runCatching { URI(iconUrl).scheme }
                .getOrNull()
                ?.lowercase(Locale.US)
            return scheme == "http" || scheme == "https"
        }
    }
}
