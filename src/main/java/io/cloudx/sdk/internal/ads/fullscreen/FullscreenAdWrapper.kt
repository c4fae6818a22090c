package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import kotlinx.coroutines.flow.SharedFlow

/**
 * Events arrive through a SharedFlow, so a collector that subscribes late may miss ones already
 * emitted.
 */
internal interface FullscreenAdWrapper<Event> : TransferableFillWrapper {

    /** Events emitted by this wrapper. */
    val event: SharedFlow<Event>

    /** Whether the ad is ready to be shown. */
    fun isAdReady(): Boolean

    /** Shows the ad. */
    suspend fun show(activity: Activity, placement: String?, customData: String?)
}
