package io.cloudx.sdk

/**
 * [CloudXAdListener] with the display events of a fullscreen ad: shown, failed to show and
 * closed.
 */
interface CloudXFullscreenAdListener : CloudXAdListener {
    /**
     * Each event passes the ad it concerns, so one listener can serve several ads.
     */
    fun onAdDisplayed(cloudXAd: CloudXAd)
    fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError)
    fun onAdHidden(cloudXAd: CloudXAd)
}
