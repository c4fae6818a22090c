/*
 * Lists the events an app-open wrapper can emit, each carrying the ad it concerns.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

internal sealed class AppOpenWrapperEvent {
    /**
     * The manager's event mapper has no case for Load and returns null for it.
     */
    data class Load(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Show(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Impression(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Click(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Hide(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class RevenuePaid(val ad: CloudXAd) : AppOpenWrapperEvent()
    /**
     * Only this event carries a CloudXError; the mapper copies both fields into
     * FullscreenAdEvent.Error.
     */
    data class Error(
        val ad: CloudXAd,
        val error: CloudXError,
    ) : AppOpenWrapperEvent()
}
