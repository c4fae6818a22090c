/*
 * Adapts a Moloco native ad to the CloudX native ad interface. Text and image fields are read from
 * the Moloco assets on every access. prepareForInteraction connects the host's clickable views to
 * Moloco's click handling. Before doing so it checks the isCurrentAd callback and refuses an ad
 * that is no longer current. handleImpressionInPrepare decides whether preparing also reports the
 * impression to Moloco.
 */
package io.cloudx.adapter.moloco

import android.view.View
import android.view.ViewGroup
import com.moloco.sdk.publisher.NativeAd
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

class MolocoCloudXNativeAd(
    private val molocoNativeAd: NativeAd,
    private val assets: NativeAd.Assets,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean,
    private val handleImpressionInPrepare: Boolean,
) : CloudXNativeAd {

    override val title: String? get() = assets.title

    override val advertiser: String? get() = assets.sponsorText

    override val body: String? get() = assets.description

    override val callToAction: String? get() = assets.callToActionText

    /**
     * The rating is widened to Double, and a missing rating stays null.
     */
    override val starRating: Double? get() = assets.rating?.toDouble()

    override val icon: CloudXNativeAdImage? get() = assets.iconUri?.let { CloudXNativeAdImage(uri = it) }

    override val mainImage: CloudXNativeAdImage? get() = assets.mainImageUri?.let { CloudXNativeAdImage(uri = it) }

    override val optionsView: View? = null

    override val mediaView: View? get() = assets.mediaView

    override val mediaContentAspectRatio: Float = 0f

    private var expired: Boolean = false
    override val isExpired: Boolean get() = expired

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        // Returns false without touching any view when the ad is not current.
        val isCurrent = isCurrentAd()
        return if (!isCurrent) {
            logger.e("prepareForInteraction failed: Moloco native ad is no longer current")
            false
        } else {
            try {
                // Only use NativeAd API for click handling
                clickableViews.forEach { view ->
                    view.setOnClickListener {
                        molocoNativeAd.handleGeneralAdClick()
                    }
                }
                // Record impression if requested
                if (handleImpressionInPrepare) {
                    molocoNativeAd.handleImpression()
                }
                true
            } catch (e: Exception) {
                logger.e("prepareForInteraction failed", e)
                false
            }
        }
    }
}
