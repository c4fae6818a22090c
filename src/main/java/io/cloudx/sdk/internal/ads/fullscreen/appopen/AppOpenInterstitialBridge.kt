/*
 * Lets an app-open listener receive callbacks from an adapter that reports through the
 * interstitial listener interface. Each of the six interstitial callbacks passes its arguments
 * unchanged to the app-open callback of the same name, with no state or reordering.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

internal fun CloudXAppOpenAdapterListener.asInterstitialAdapterListener(): CloudXInterstitialAdapterListener {
    return object : CloudXInterstitialAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) {
            // The labelled this is needed because a plain this inside the object expression would
            // be the new interstitial listener rather than the wrapped app-open one.
            this@asInterstitialAdapterListener.onAdLoaded(extraInfo)
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            this@asInterstitialAdapterListener.onAdDisplayed(extraInfo)
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            this@asInterstitialAdapterListener.onAdImpression(extraInfo)
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            this@asInterstitialAdapterListener.onAdClicked(extraInfo)
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            this@asInterstitialAdapterListener.onAdHidden(extraInfo)
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            this@asInterstitialAdapterListener.onAdError(error, extraInfo)
        }
    }
}
