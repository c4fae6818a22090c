/*
 * Presents a Vungle NativeAd and its MediaView through the CloudXNativeAd interface. The text
 * fields and the aspect ratio read through to the Vungle ad on every access, the icon is built
 * from a non-blank appIcon URI, and several other fields are fixed values. prepareForInteraction
 * binds the ad to a caller's layout. It checks that the ad is still current and playable, picks or
 * creates a FrameLayout to register on, and chooses an icon ImageView. It then drops any earlier
 * binding, registers again, and returns whether registration succeeded.
 */
package io.cloudx.adapter.vungle

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.vungle.ads.NativeAd
import com.vungle.ads.internal.ui.view.MediaView
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView

/**
 * isCurrentAd comes from the creator and is checked first in prepareForInteraction; when it
 * returns false, the bind is refused and nothing is registered.
 */
internal class VungleCloudXNativeAd(
    private val vungleNativeAd: NativeAd,
    private val vungleMediaView: MediaView,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean
) : CloudXNativeAd {

    private companion object {
        /**
         * Tag of the [FrameLayout] shim added to containers that are not a [FrameLayout] itself,
         * so the shim is found and reused on later binds instead of adding a new one.
         */
        const val REGISTRATION_CONTAINER_TAG = "cloudx_vungle_registration_container"
    }

    override val title: String
        get() = vungleNativeAd.adTitle

    override val body: String
        get() = vungleNativeAd.adBodyText

    override val callToAction: String
        get() = vungleNativeAd.adCallToActionText

    override val advertiser: String
        get() = vungleNativeAd.adSponsoredText

    override val mediaContentAspectRatio: Float
        get() = vungleNativeAd.mediaAspectRatio

    override val isExpired: Boolean
        get() = false

    override val isVideoContent: Boolean
        get() = false

    override val mainImage: CloudXNativeAdImage?
        get() = null

    /**
     * An empty or blank appIcon gives a null icon; any other value is parsed as a Uri without
     * further checks.
     */
    override val icon: CloudXNativeAdImage?
        get() = vungleNativeAd.appIcon.takeIf { it.isNotBlank() }?.let { uri ->
            CloudXNativeAdImage(uri = Uri.parse(uri))
        }

    // Star rating and options view are left unset.
    override val starRating: Double?
        get() = null

    override val optionsView: View?
        get() = null

    override val mediaView: View
        get() = vungleMediaView

    override fun prepareForInteraction(
        clickableViews: List<View>,
        container: ViewGroup
    ): Boolean {
        if (!isCurrentAd()) {
            logger.e("Vungle native: prepareForInteraction failed — native ad is no longer current")
            return false
        }
        if (!vungleNativeAd.canPlayAd()) {
            logger.e("Vungle native: prepareForInteraction failed — canPlayAd() returned false")
            return false
        }
        val registrationView = resolveRegistrationContainer(container)
        val iconImageView = resolveIconImageView(container, clickableViews)
        // The media view is always touch-clickable, and distinct removes the duplicate when the
        // caller already listed it, so [title, media] plus media stays [title, media].
        val allowedTouchClickables = (clickableViews + vungleMediaView).distinct()
        return try {
            // Unregistering first lets repeated calls rebind the same ad to a new container.
            vungleNativeAd.unregisterView()
            vungleNativeAd.registerViewForInteraction(
                registrationView,
                vungleMediaView,
                iconImageView,
                allowedTouchClickables
            )
            true
        } catch (error: Exception) {
            logger.e("Vungle native: registerViewForInteraction failed", error)
            false
        }
    }

    /**
     * Uses the container itself when it is a FrameLayout, then an existing tagged shim, and only
     * then adds a new full-size shim at index 0, which places it behind the other children.
     */
    private fun resolveRegistrationContainer(container: ViewGroup): FrameLayout =
        container as? FrameLayout
            ?: findRegistrationShim(container)
            ?: FrameLayout(container.context).apply {
                tag = REGISTRATION_CONTAINER_TAG
                container.addView(
                    this,
                    0,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
            }

    private fun findRegistrationShim(container: ViewGroup): FrameLayout? {
        // Searches direct children only, and the first tagged FrameLayout found is returned.
        for (index in 0 until container.childCount) {
            val child = container.getChildAt(index)
            if (child is FrameLayout && child.tag == REGISTRATION_CONTAINER_TAG) {
                return child
            }
        }
        return null
    }

    private fun resolveIconImageView(
        container: ViewGroup,
        clickableViews: List<View>
    ): ImageView? {
        (container as? CloudXNativeAdView)?.iconView?.let { return it }
        // Used only when the container is not a CloudXNativeAdView or has no iconView; it returns
        // the first ImageView among the clickable views, or null if there is none.
        return clickableViews.firstOrNull { it is ImageView } as? ImageView
    }
}
