/*
 * Specializes the generic fullscreen ad wrapper so it reports interstitial events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

internal interface InterstitialWrapper : FullscreenAdWrapper<InterstitialWrapperEvent>
