package io.cloudx.adapter.moloco

import android.view.View
import android.view.ViewGroup
import com.moloco.sdk.publisher.NativeAd
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

/**
 * Wraps a Moloco native ad and its assets for the CloudX API; isCurrentAd is checked before any
 * views are wired, so a replaced ad never gets click listeners.
 */
class MolocoCloudXNativeAd(
    private val molocoNativeAd: NativeAd,
    private val assets: NativeAd.Assets,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean,
    private val handleImpressionInPrepare: Boolean,
) : CloudXNativeAd {

    override fun getTitle(): String? = assets.title

    override fun getAdvertiser(): String? = assets.sponsorText

    override fun getBody(): String? = assets.description

    override fun getCallToAction(): String? = assets.callToActionText

    override fun getStarRating(): Double? = assets.rating?.toDouble()

    override fun getIcon(): CloudXNativeAdImage? = assets.iconUri?.let { CloudXNativeAdImage(uri = it) }

    override fun getMainImage(): CloudXNativeAdImage? = assets.mainImageUri?.let { CloudXNativeAdImage(uri = it) }

    override fun getOptionsView(): View? = null

    override fun getMediaView(): View? = assets.mediaView

    /**
     * Always 0f, since no aspect ratio is read from the Moloco assets.
     */
    override fun getMediaContentAspectRatio(): Float = 0f

    private var isExpired: Boolean = false
    /**
     * Nothing in this class sets the flag, so it stays false.
     */
    override fun isExpired(): Boolean = isExpired

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        val isCurrent = isCurrentAd()
        // A stale ad returns false without touching the views or recording an impression.
        return if (!isCurrent) {
            logger.e("prepareForInteraction failed: Moloco native ad is no longer current")
            false
        } else {
            try {
                // Only use NativeAd API for click handling
                clickableViews.forEach { view ->
                    view.setOnClickListener {
                        // Every clickable view routes to the same general click; any listener
                        // already set on the view is replaced.
                        molocoNativeAd.handleGeneralAdClick()
                    }
                }
                // Record impression if requested
                if (handleImpressionInPrepare) {
                    // Runs only when the caller asks, so an impression is recorded once per
                    // successful prepare call.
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
