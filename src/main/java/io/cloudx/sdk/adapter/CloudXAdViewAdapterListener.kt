package io.cloudx.sdk.adapter

import android.os.Bundle
import android.view.View

/**
 * Receives the events of one banner or MREC ad; extraInfo is optional network data (creative id,
 * revenue, ...).
 */
interface CloudXAdViewAdapterListener : CloudXAdapterErrorListener {

    /**
     * Hands over the loaded ad view; the SDK adds it to the ad view container.
     */
    fun onAdLoaded(view: View, extraInfo: Bundle? = null)

    /**
     * extraInfo defaults to null on every event, so adapters without network data can omit it.
     */
    fun onAdDisplayed(extraInfo: Bundle? = null)

    fun onAdImpression(extraInfo: Bundle? = null)

    fun onAdClicked(extraInfo: Bundle? = null)

    fun onAdHidden(extraInfo: Bundle? = null)

    /**
     * Unlike the fullscreen listeners, banner ads also report expand and collapse.
     */
    fun onAdExpanded(extraInfo: Bundle? = null)

    fun onAdCollapsed(extraInfo: Bundle? = null)
}
