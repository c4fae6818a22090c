package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.internal.ads.CXAdapterWrapper
import kotlinx.coroutines.flow.SharedFlow

/**
 * Common contract for interstitial-style wrappers, which publish their lifecycle as events of type
 * Event.
 */
internal interface FullscreenAdAdapterWrapper<Event> : CXAdapterWrapper {

    fun isAdReady(): Boolean

    /**
     * Shared so several collectors observe the same events; late collectors may miss earlier ones.
     */
    val event: SharedFlow<Event>

    /**
     * Displays the ad.
     *
     * @param activity The activity to use for displaying the ad.
     * @param placement Placement name.
     * @param customData Custom data.
     */
    fun show(activity: Activity, placement: String?, customData: String?)
}
