package io.cloudx.sdk.adapter

import android.os.Bundle

/**
 * Receives the events of one interstitial ad; extraInfo is optional network data (creative id,
 * revenue, ...).
 */
interface CloudXInterstitialAdapterListener : CloudXAdapterErrorListener {

    /**
     * Unlike the banner listener, no view is passed; the adapter holds the ad until show.
     */
    fun onAdLoaded(extraInfo: Bundle? = null)

    fun onAdDisplayed(extraInfo: Bundle? = null)

    fun onAdImpression(extraInfo: Bundle? = null)

    fun onAdClicked(extraInfo: Bundle? = null)

    fun onAdHidden(extraInfo: Bundle? = null)
}
