package io.cloudx.sdk

/**
 * Loads and manages native ads for display.
 *
 * This interface provides methods to load native ads, configure ad settings,
 * set event listeners, and render ads into view components. It serves as the
 * primary entry point for working with native ads.
 *
 * @see CloudXNativeAdView
 * @see CloudXNativeAd
 */
interface CloudXNativeAdLoader : CloudXDestroyable {

    /**
     * Controls whether video is loaded as unmuted.
     */
    var isStartVideoUnmuted: Boolean

    /**
     * Controls whether video media controls are hidden.
     */
    var isVideoMediaControlsHidden: Boolean

    /**
     * Controls whether video ad doesn't support going full screen (even in landscape).
     * If value is `true` then video ad cannot go full screen.
     */
    var isVideoFullScreenDisabled: Boolean

    /**
     * Listener for native ad events.
     */
    var nativeAdListener: CloudXNativeAdListener?

    /**
     * Used to get ad revenue data.
     */
    var revenueListener: CloudXAdRevenueListener?

    /**
     * Renders the native ad into the provided ad view.
     *
     * This method must be called by developers as a second step render the native ad UI.
     * It must be called only after the ad loaded callback has been delivered.
     *
     * @param adView The native ad view to render the ad into
     * @param ad The native ad to render
     */
    fun render(adView: CloudXNativeAdView, ad: CloudXAd)

    /**
     * Loads a native ad using the configured placement (required).
     */
    fun loadAd()

    /**
     *
     * This method must be called by developers as a first step render the native ad UI.
     * Loads a native ad using the configured placement (required) and renders the ad UI.
     *
     * @param adView The native ad view to render the ad into
     */
    fun loadAd(adView: CloudXNativeAdView)

    /**
     * Sets the placement identifier for ad requests.
     *
     * The placement must be configured in the CloudX dashboard and is required for ad loading.
     *
     * @param placement The placement identifier to use for ad requests
     */
    fun setPlacement(placement: String)

    /**
     * Sets bid-time or ad-time extra parameter for the ad request.
     *
     * These parameters must be configured in the CloudX dashboard to take effect.
     * Pass null as value to remove the parameter.
     *
     * @param key The parameter key
     * @param value The parameter value, or null to remove the parameter
     */
    fun setExtraParameter(key: String, value: Any?)

    /**
     * Sets custom data string for the ad request.
     *
     * The string is sent as "customData" in the ad request object.
     * Pass null to remove the custom data.
     *
     * @param customData The custom data string, or null to remove
     */
    fun setCustomData(customData: String?)

    /**
     * Sets extra parameter for lurl/nurl macro replacement.
     *
     * This parameter is used for loss notification and win notification macro replacement.
     * These parameters must be configured in the CloudX dashboard to take effect.
     * Pass null as value to remove the parameter.
     *
     * @param key The parameter key
     * @param value The parameter value, or null to remove the parameter
     */
    fun setLocalExtraParameter(key: String, value: Any?)

    /**
     * Destroys the given native ad.
     *
     * @param ad The native ad to destroy
     */
    fun destroy(ad: CloudXAd)
}
