package io.cloudx.sdk.internal.renderer.mraid

/**
 * Host side of [MraidManager]: what the creative asked for, after the manager's own checks.
 */
internal interface MraidManagerListener {
    /** The creative finished loading and its MRAID state left `loading`. */
    fun onMraidReady()

    /** `mraid.open(url)` opened [url] outside the ad after a user touch. */
    fun onMraidOpenUrl(url: String)

    /** `mraid.close()` / `mraid.unload()` on an interstitial placement. */
    fun onMraidClose()

    /** `mraid.setOrientationProperties` on an interstitial placement. */
    fun onMraidOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {}

    /** A media element of the creative failed to load. */
    fun onMraidContentError(mediaType: String, src: String, error: String)
}
