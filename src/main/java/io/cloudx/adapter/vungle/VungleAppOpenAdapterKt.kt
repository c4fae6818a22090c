/*
 * Adapts a CloudXAppOpenAdapterListener to the CloudXInterstitialAdapterListener interface, so
 * that an interstitial-based implementation can drive an app-open listener. Each of the six
 * interstitial callbacks forwards its arguments unchanged to the method of the same name on the
 * receiving app-open listener. The wrapper holds no state of its own.
 */
@file:JvmName("VungleAppOpenAdapterKt")

package io.cloudx.adapter.vungle

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/** Forwards interstitial lifecycle callbacks to an app-open listener. */
internal fun CloudXAppOpenAdapterListener.asInterstitialAdapterListener(): CloudXInterstitialAdapterListener =
    object : CloudXInterstitialAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) = this@asInterstitialAdapterListener.onAdLoaded(extraInfo)
        override fun onAdDisplayed(extraInfo: Bundle?) = this@asInterstitialAdapterListener.onAdDisplayed(extraInfo)
        override fun onAdImpression(extraInfo: Bundle?) = this@asInterstitialAdapterListener.onAdImpression(extraInfo)
        override fun onAdClicked(extraInfo: Bundle?) = this@asInterstitialAdapterListener.onAdClicked(extraInfo)
        override fun onAdHidden(extraInfo: Bundle?) = this@asInterstitialAdapterListener.onAdHidden(extraInfo)
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) =
            this@asInterstitialAdapterListener.onAdError(error, extraInfo)
    }
