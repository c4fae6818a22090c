package io.cloudx.sdk

import android.view.View
import android.view.ViewGroup

/**
 * Represents a native advertisement with all its content and interaction capabilities.
 *
 * CloudXNativeAd provides access to the various components of a native advertisement,
 * including title, body text, call-to-action, images, and various metadata. It also
 * manages the ad's state, expiration, and interaction handling.
 *
 * @see CloudXNativeAdView
 * @see CloudXNativeAdLoader
 */
interface CloudXNativeAd {
    /**
     * The headline/title of the ad.
     */
    val title: String?

    /**
     * The body/description of the ad.
     */
    val body: String?

    /**
     * The call-to-action text for the ad.
     */
    val callToAction: String?

    /**
     * The main content view of the ad (video or image).
     */
    val mediaView: View?

    /**
     * The main image for the ad.
     *
     * Note: The `uri` property of the returned image may be null.
     */
    val mainImage: CloudXNativeAdImage?

    /**
     * The aspect ratio of the ad's media content.
     *
     * @return The ratio as width/height (e.g., 1.77 for 16:9)
     */
    val mediaContentAspectRatio: Float

    /**
     * The icon/logo image for the ad.
     *
     * Note: The `uri` property of the returned image may be null.
     */
    val icon: CloudXNativeAdImage?

    /**
     * Duration of the video content in seconds, if applicable.
     *
     * @return The video duration in seconds, or 0 if this is not a video ad
     */
    val videoDuration: Double
        get() = 0.0

    /**
     * The advertiser's name or brand.
     */
    val advertiser: String?

    /**
     * The ad's star rating (if available).
     *
     * @return The star rating between 0.0 and 5.0, or null if no rating is available
     */
    val starRating: Double?

    /**
     * A view that displays additional options or information.
     */
    val optionsView: View?

    /**
     * Indicates whether the ad was created with video content.
     *
     * "True" indicates that the ad has a video as the main creative.
     * "False" indicates that the ad has an image as the main creative.
     * To ensure the best user experience, we recommend that you provide your own video view
     * based on the aspect ratio and other specifications provided for video ads.
     *
     * @return True if the ad is a video ad, false if it's an image ad
     */
    val isVideoContent: Boolean
        get() = false

    /**
     * Checks if the ad has expired.
     *
     * An expired ad is no longer valid for display and should be reloaded.
     *
     * @return True if the ad has expired, false otherwise
     */
    val isExpired: Boolean

    /**
     * Prepares the ad for user interaction by registering views and gesture detection.
     *
     * This method must be called before the ad can respond to user interactions.
     * It sets up click handling for the specified views and enables proper
     * tracking and event handling.
     *
     * @param clickableViews List of views that should trigger ad clicks when touched
     * @param container The container view that holds all ad components
     * @return True if preparation was successful, false otherwise
     */
    fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean
}
