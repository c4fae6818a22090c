package io.cloudx.sdk

/**
 * Listener interface for native ad events.
 *
 * This interface defines callbacks for various native ad lifecycle events,
 * including loading success/failure and user interactions with the ad.
 * It provides methods to handle ad loading results and user engagement.
 *
 * @see CloudXNativeAdLoader.nativeAdListener
 */
interface CloudXNativeAdListener {
    /**
     * Called when a native ad has been successfully loaded and is ready for display.
     *
     * This method is invoked when the ad content has been loaded and is ready
     * to be shown to the user. At this point, the ad can be displayed by
     * passing the provided view to [CloudXNativeAdLoader.render].
     *
     * @param adView The native ad view displaying the loaded ad, or null when it was loaded
     * without a view
     * @param ad The loaded native ad
     */
    fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd)

    /**
     * Called when native ad loading has failed.
     *
     * This method is invoked when the ad loading process encounters an error
     * and cannot complete successfully. The error parameter provides details
     * about the specific failure cause.
     *
     * @param adUnitId The ad unit ID for which the ad failed to load
     * @param error The reason for the failure
     */
    fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError)

    /**
     * Called when the native ad view is clicked.
     *
     * This method is invoked when the user clicks on the ad content,
     * indicating interest in the advertised product or service.
     *
     * @param ad The ad that was clicked
     */
    fun onNativeAdClicked(ad: CloudXAd)

    /**
     * Called when the native ad view is closed.
     *
     * This method is invoked when the native ad is closed
     */
    fun onNativeAdClosed(ad: CloudXAd) {}

    /**
     * Called when the native ad expires.
     *
     * This method is invoked when the ad expires and can no longer be displayed.
     *
     * @param ad The ad that expired
     */
    fun onNativeAdExpired(ad: CloudXAd) {}
}
