package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import kotlinx.coroutines.flow.SharedFlow

/**
 * Wrapper around a loaded native ad, exposing the ad itself and its event stream.
 */
internal interface NativeWrapper: TransferableFillWrapper {
    /** The loaded native ad, rendered through bound views; null until the ad has loaded. */
    val loadedNativeAd: CloudXNativeAd?

    /**
     * Shared so several collectors can observe one ad's events; nothing here shows replay, so late
     * collectors may miss earlier events.
     */
    val event: SharedFlow<NativeWrapperEvent>
}
