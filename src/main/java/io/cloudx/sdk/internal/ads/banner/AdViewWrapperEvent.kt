/*
 * Lists the events a banner ad view wrapper emits, each carrying its ad; Error also carries the
 * CloudXError. Hide, Click, Impression and Expanded double as AdEvent subtypes, while Load, Show,
 * Error and Collapsed do not.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

internal sealed class AdViewWrapperEvent {
    data class Load(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Show(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Hide(val ad: CloudXAd) : AdViewWrapperEvent(), AdEvent.Hidden
    data class Click(val ad: CloudXAd) : AdViewWrapperEvent(), AdEvent.Clicked
    data class Impression(val ad: CloudXAd) : AdViewWrapperEvent(), AdEvent.Impression
    data class Error(val ad: CloudXAd, val error: CloudXError) : AdViewWrapperEvent()
    data class Expanded(val ad: CloudXAd) : AdViewWrapperEvent(), AdEvent.Expanded
    data class Collapsed(val ad: CloudXAd) : AdViewWrapperEvent()
}
