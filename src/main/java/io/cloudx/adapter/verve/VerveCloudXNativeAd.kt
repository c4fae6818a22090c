/*
 * Wraps a loaded Verve NativeAd behind the CloudXNativeAd interface. Each text, image and rating
 * field is read from the wrapped ad on every access and is not cached. Image fields combine a
 * drawable made from a bitmap with a URI, and the media view is built from the banner bitmap.
 * prepareForInteraction starts tracking and passes impression and click events to the listener
 * given at construction.
 */
package io.cloudx.adapter.verve

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import net.pubnative.lite.sdk.models.NativeAd

internal class VerveCloudXNativeAd(
    private val context: Context,
    private val nativeAd: NativeAd,
    private val listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAd {

    override val title: String?
        get() = nativeAd.title

    override val body: String?
        get() = nativeAd.description

    override val advertiser: String? = null

    override val callToAction: String?
        get() = nativeAd.callToActionText

    override val icon: CloudXNativeAdImage?
        get() {
            // Returns null only when neither the drawable conversion nor the URI conversion yields
            // a value. Otherwise either one or both are carried, so callers must handle a missing
            // drawable or a missing URI.
            val iconDrawable = nativeAd.iconBitmap.toNativeDrawable(context.resources)
            val iconUri = nativeAd.iconUrl.toNonBlankUri()
            if (iconDrawable == null && iconUri == null) {
                return null
            }
            return CloudXNativeAdImage(drawable = iconDrawable, uri = iconUri)
        }

    override val mainImage: CloudXNativeAdImage?
        get() {
            val imageDrawable = nativeAd.bannerBitmap.toNativeDrawable(context.resources)
            val imageUri = nativeAd.bannerUrl.toNonBlankUri()
            if (imageDrawable == null && imageUri == null) {
                return null
            }
            return CloudXNativeAdImage(drawable = imageDrawable, uri = imageUri)
        }

    override val mediaContentAspectRatio: Float = 0f

    /**
     * Each read builds a new ImageView. It yields null when the ad has no banner bitmap.
     */
    override val mediaView: View?
        get() = nativeAd.bannerBitmap?.let { bitmap ->
            ImageView(context).apply {
                setImageBitmap(bitmap)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }

    override val isExpired: Boolean = false

    /**
     * The first supplied view is the click target, and the whole container is used when the list
     * is empty. Returns true once tracking starts, and false after logging if startTracking
     * throws.
     */
    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean = try {
        val clickable = clickableViews.firstOrNull() ?: container
        nativeAd.startTracking(container, clickable, object : NativeAd.Listener {
            override fun onAdImpression(ad: NativeAd?, view: View?) {
                logger.d("Native ad impression")
                listener?.onAdImpression()
            }

            override fun onAdClick(ad: NativeAd?, view: View?) {
                logger.d("Native ad clicked")
                listener?.onAdClicked()
            }
        })
        true
    } catch (e: Exception) {
        logger.e("Native ad interaction registration failed", e)
        false
    }

    override val optionsView: View?
        get() = nativeAd.getContentInfo(context)

    /**
     * Non-positive ratings map to null, so a rating of 0 reports no rating while a rating of 4
     * gives 4.0.
     */
    override val starRating: Double?
        get() = nativeAd.rating.takeIf { it > 0 }?.toDouble()
}
