/*
 * Defines the closed set of events an interstitial wrapper reports, each carrying the ad it
 * concerns.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/**
 * Being sealed, these events allow an exhaustive when without an else branch.
 */
internal sealed class InterstitialWrapperEvent {
    data class Load(val ad: CloudXAd) : InterstitialWrapperEvent()
    /**
     * Only Error also carries the failure cause.
     */
    data class Error(val ad: CloudXAd, val error: CloudXError) : InterstitialWrapperEvent()
    data class Impression(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Click(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class RevenuePaid(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Show(val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Hide(val ad: CloudXAd) : InterstitialWrapperEvent()
}
