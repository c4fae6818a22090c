package io.cloudx.adapter.googlewaterfall

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView

/**
 * A prefetched Google native ad as a [CloudXNativeAd]. Google tracks clicks and impressions
 * through a [NativeAdView] that holds the asset views, so binding registers the container's
 * asset views on one.
 */
internal class GoogleWaterfallCloudXNativeAd(
    private val nativeAd: NativeAd,
    private val logger: CloudXLogger,
) : CloudXNativeAd {

    private companion object {
        /**
         * Tag of the [NativeAdView] shim added to containers that are not one themselves, so a
         * later bind reuses it instead of adding another.
         */
        const val REGISTRATION_VIEW_TAG = "cloudx_google_native_ad_view"
    }

    override val title: String? get() = nativeAd.headline
    override val body: String? get() = nativeAd.body
    override val callToAction: String? get() = nativeAd.callToAction
    override val advertiser: String? get() = nativeAd.advertiser
    override val starRating: Double? get() = nativeAd.starRating

    /**
     * Null when Google supplies no icon. Each read builds a new image wrapper.
     */
    override val icon: CloudXNativeAdImage?
        get() = nativeAd.icon?.let { CloudXNativeAdImage(drawable = it.drawable, uri = it.uri) }

    /**
     * Only the first image is used. An empty image list gives null.
     */
    override val mainImage: CloudXNativeAdImage?
        get() = nativeAd.images.firstOrNull()?.let { CloudXNativeAdImage(drawable = it.drawable, uri = it.uri) }

    /**
     * A NaN, infinite, zero or negative ratio becomes 0f.
     */
    override val mediaContentAspectRatio: Float
        get() = nativeAd.mediaContent?.aspectRatio?.takeIf { it.isFinite() && it > 0 } ?: 0f

    override val isVideoContent: Boolean
        get() = nativeAd.mediaContent?.hasVideoContent() ?: false

    /**
     * A zero or negative duration becomes 0.0.
     */
    override val videoDuration: Double
        get() = nativeAd.mediaContent?.duration?.takeIf { it > 0 }?.toDouble() ?: 0.0

    // Google draws its media and AdChoices inside the NativeAdView, so none is handed out here.
    override val mediaView: View? get() = null
    override val optionsView: View? get() = null

    // A prefetched ad is served only while its fill is fresh; after that it is not handed out.
    override val isExpired: Boolean get() = false

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        return try {
            val adView = resolveNativeAdView(container)
            // When the container is not a CloudXNativeAdView, headline, body and advertiser stay
            // unset. Only the call to action and icon are taken from clickableViews.
            val cloudXView = container as? CloudXNativeAdView
            adView.headlineView = cloudXView?.titleView
            adView.bodyView = cloudXView?.bodyView
            adView.advertiserView = cloudXView?.advertiserView
            adView.callToActionView = cloudXView?.callToActionView
                ?: clickableViews.firstOrNull { it !is ImageView }
            adView.iconView = cloudXView?.iconView
                ?: clickableViews.filterIsInstance<ImageView>().firstOrNull()
            // All asset views are assigned before the ad is set on the view.
            adView.setNativeAd(nativeAd)
            true
        } catch (e: Exception) {
            // Any failure while binding is logged and returned as false.
            logger.e("Google native: prepareForInteraction failed", e)
            false
        }
    }

    /**
     * Lookup order is the container itself, then an earlier shim, then a new one. Repeated binds
     * therefore never stack more than one shim.
     */
    private fun resolveNativeAdView(container: ViewGroup): NativeAdView =
        container as? NativeAdView
            ?: findRegistrationShim(container)
            ?: NativeAdView(container.context).apply {
                tag = REGISTRATION_VIEW_TAG
                // Behind the existing children, filling the container.
                container.addView(
                    this,
                    0,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
            }

    /**
     * Searches direct children only. A shim nested deeper would not be found, and another shim
     * would be added.
     */
    private fun findRegistrationShim(container: ViewGroup): NativeAdView? {
        for (index in 0 until container.childCount) {
            val child = container.getChildAt(index)
            if (child is NativeAdView && child.tag == REGISTRATION_VIEW_TAG) return child
        }
        return null
    }
}
