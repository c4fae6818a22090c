/*
 * Format-neutral fullscreen ad events, each carrying its ad, mapped from wrapper-specific events
 * by the ad manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/**
 * Events emitted by fullscreen ad wrappers.
 */
sealed interface FullscreenAdEvent {

    data class Show(val ad: CloudXAd) : FullscreenAdEvent
    data class Hide(val ad: CloudXAd) : FullscreenAdEvent
    /**
     * Fails the display of an ad that is showing; before show, it drops the loaded ad instead.
     */
    data class Error(val ad: CloudXAd, val error: CloudXError) : FullscreenAdEvent
    data class Impression(val ad: CloudXAd) : FullscreenAdEvent
    data class Click(val ad: CloudXAd) : FullscreenAdEvent
    data class RevenuePaid(val ad: CloudXAd) : FullscreenAdEvent
}
