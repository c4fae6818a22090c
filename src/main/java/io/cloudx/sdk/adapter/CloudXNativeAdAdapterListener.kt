package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXNativeAd

/**
 * Receives the events of one native ad; extraInfo is optional network data (creative id,
 * revenue, ...).
 */
interface CloudXNativeAdAdapterListener : CloudXAdapterErrorListener {

    /**
     * Hands over the loaded ad; the SDK binds it to a native ad view.
     */
    fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle? = null)

    fun onAdImpression(extraInfo: Bundle? = null)

    fun onAdClicked(extraInfo: Bundle? = null)

    /**
     * Native ads report closed and expired instead of displayed and hidden; extraInfo defaults to
     * null.
     */
    fun onAdClosed(extraInfo: Bundle? = null)

    fun onAdExpired(extraInfo: Bundle? = null)
}
