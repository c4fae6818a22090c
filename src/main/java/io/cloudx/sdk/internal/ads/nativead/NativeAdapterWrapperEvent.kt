/*
 * Defines the events a native ad adapter wrapper can emit, as one sealed type. Loading delivers
 * the ad itself, and both the load and impression events may carry an optional Bundle of extra
 * data.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd

internal sealed class NativeAdapterWrapperEvent {
    internal data class NativeAdLoaded(val nativeAd: CloudXNativeAd, val extraInfo: Bundle?) : NativeAdapterWrapperEvent()
    internal data class Error(val error: CloudXError) : NativeAdapterWrapperEvent()
    internal object Expired : NativeAdapterWrapperEvent()
    internal data class Impression(val extraInfo: Bundle?) : NativeAdapterWrapperEvent()
    internal object Click : NativeAdapterWrapperEvent()
    internal object Closed : NativeAdapterWrapperEvent()
}
