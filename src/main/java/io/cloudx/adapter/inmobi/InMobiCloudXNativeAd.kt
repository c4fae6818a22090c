/*
 * Adapts a loaded InMobiNative to the CloudXNativeAd interface. Text, media view, options view,
 * rating and video flag are read from the InMobi object on each access, while the icon drawable
 * and aspect ratio are fixed at construction. prepareForInteraction registers the ad's views with
 * InMobi for tracking, but first checks the isCurrentAd callback so an ad that is no longer
 * current is not registered.
 */
package io.cloudx.adapter.inmobi

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup

import com.inmobi.ads.InMobiNative
import com.inmobi.media.ads.nativeAd.InMobiNativeViewData

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView

/**
 * InMobi implementation of CloudXNativeAd.
 *
 * Wraps InMobiNative to provide native ad functionality.
 */
internal class InMobiCloudXNativeAd(
    private val inMobiNative: InMobiNative,
    private val iconDrawable: Drawable?,
    override val mediaContentAspectRatio: Float,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean = { true }
) : CloudXNativeAd {

    private var expired = false
    private var image: CloudXNativeAdImage? = null

    override val title: String?
        get() = inMobiNative.adTitle

    override val advertiser: String?
        get() = inMobiNative.advertiserName

    override val body: String?
        get() = inMobiNative.adDescription

    override val callToAction: String?
        get() = inMobiNative.ctaText

    // Builds a new CloudXNativeAdImage on every read, or returns null when no icon drawable was
    // supplied.
    override val icon: CloudXNativeAdImage?
        get() = iconDrawable?.let { CloudXNativeAdImage(it) }

    override val mainImage: CloudXNativeAdImage?
        get() = image

    override val mediaView: View?
        get() = inMobiNative.mediaView

    override val optionsView: View?
        get() = inMobiNative.adChoiceIcon

    // A rating of zero or below counts as absent, so 0 yields null while 4.5 yields 4.5 as a
    // Double.
    override val starRating: Double?
        get() = inMobiNative.adRating.takeIf { it > 0 }?.toDouble()

    override val isExpired: Boolean
        get() = expired

    override val isVideoContent: Boolean
        get() = inMobiNative.isVideo

    override fun prepareForInteraction(
        clickableViews: List<View>,
        container: ViewGroup
    ): Boolean {
        // Verify this native ad is still current before registering for tracking
        if (!isCurrentAd()) {
            // With the default isCurrentAd of { true }, this branch is never taken.
            logger.e("prepareForInteraction failed: InMobi native ad is no longer current")
            return false
        }
        // Any exception while building or registering the view data is logged and turned into
        // false, so callers only ever see a boolean.
        return try {
            // CloudXNativeAdView asset views are mapped individually;
            // for other view types, we use setExtraViews to register views directly
            val viewData = InMobiNativeViewData.Builder(container).apply {
                // Each non-null asset view is mapped to its InMobi role and null ones are skipped;
                // clickableViews goes unused in this branch.
                if (container is CloudXNativeAdView) {
                    container.titleView?.let { setTitleView(it) }
                    container.bodyView?.let { setDescriptionView(it) }
                    container.iconView?.let { setIconView(it) }
                    container.callToActionView?.let { setCTAView(it) }
                    container.starRatingContentViewGroup?.let { setRatingView(it) }
                    container.advertiserView?.let { setAdvertiserView(it) }
                } else {
                    // For non-CloudXNativeAdView containers, register all clickable views directly
                    setExtraViews(clickableViews)
                }
            }.build()

            inMobiNative.registerViewForTracking(viewData)
            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }
}
