package io.cloudx.adapter.digitalturbine

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.fyber.inneractive.sdk.external.NativeAdContent

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

/**
 * A loaded Digital Turbine native ad as a [CloudXNativeAd]. DT renders the ad's media into
 * [mediaView], a plain container made here, once the views are registered; the adapter marks
 * that container as one that must stay visible.
 */
internal class DigitalTurbineCloudXNativeAd(
    private val nativeAdContent: NativeAdContent,
    context: Context,
    private val logger: CloudXLogger,
) : CloudXNativeAd {

    /**
     * Created once per ad, so mediaView and the registered media view are always the same
     * container.
     */
    private val mediaContainer: FrameLayout = FrameLayout(context)

    override val title: String? get() = nativeAdContent.adTitle
    override val body: String? get() = nativeAdContent.adDescription
    override val callToAction: String? get() = nativeAdContent.adCallToAction
    override val advertiser: String? get() = nativeAdContent.advertiserName

    // DT hands over no rating, image assets or options view through this content.
    override val starRating: Double? get() = null
    override val icon: CloudXNativeAdImage? get() = null
    override val mainImage: CloudXNativeAdImage? get() = null
    override val optionsView: View? get() = null

    /**
     * Always 0; no aspect ratio is read from the DT content.
     */
    override val mediaContentAspectRatio: Float get() = 0f

    override val mediaView: View get() = mediaContainer

    /**
     * Never reports expiry; this class has no expiry check.
     */
    override val isExpired: Boolean get() = false

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        return try {
            // The media container always counts as clickable; distinct() drops it if the caller
            // already listed it.
            nativeAdContent.registerViewsForInteraction(
                container,
                mediaContainer,
                (clickableViews + mediaContainer).distinct(),
            )
            // True only when registration did not throw.
            true
        } catch (e: Exception) {
            // A failed registration is logged and returned as false, so the caller gets no
            // exception.
            logger.e("Digital Turbine native: registerViewsForInteraction failed", e)
            false
        }
    }
}
