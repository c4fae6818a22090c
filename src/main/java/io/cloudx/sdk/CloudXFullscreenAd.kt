package io.cloudx.sdk

import android.app.Activity

/**
 * Shared contract of the fullscreen formats (interstitial, rewarded, app open): load, then show
 * once [isAdReady] is true; events go to [listener], paid revenue to [revenueListener].
 *
 * @param L the format's listener type.
 */
interface CloudXFullscreenAd<L : CloudXFullscreenAdListener> : CloudXDestroyable {

    /**
     * Events are delivered to whichever listener is set when they fire.
     */
    var listener: L?

    var revenueListener: CloudXAdRevenueListener?

    /**
     * True when a loaded ad can be shown now.
     */
    fun isAdReady(): Boolean

    /**
     * Results come through listener, so check isAdReady instead of assuming the ad is ready when
     * load returns.
     */
    fun load()

    /**
     * Shows the loaded ad over [activity]; [placement] and [customData] are reported with it.
     */
    fun show(activity: Activity, placement: String?, customData: String?)

    /**
     * Sets an extra parameter sent with the next bid requests; a null value removes the key.
     */
    fun setExtraParameter(key: String, value: Any?)
}
