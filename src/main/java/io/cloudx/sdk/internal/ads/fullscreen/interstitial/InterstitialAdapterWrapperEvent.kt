/*
 * Defines the closed set of events an interstitial adapter wrapper can report: load, show,
 * impression, click, hide, and an error that carries its `CloudXError`.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXError

internal sealed class InterstitialAdapterWrapperEvent {
    object Load : InterstitialAdapterWrapperEvent()
    object Show : InterstitialAdapterWrapperEvent()
    object Impression : InterstitialAdapterWrapperEvent()
    object Click : InterstitialAdapterWrapperEvent()
    data class Error(val error: CloudXError) : InterstitialAdapterWrapperEvent()

    object Hide : InterstitialAdapterWrapperEvent()
}
