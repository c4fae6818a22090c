package io.cloudx.sdk.internal

import io.cloudx.sdk.adapter.CloudXAdViewSize

/**
 * Ad format with specific identifier; ad view formats also carry a size.
 */
internal sealed class AdType(val name: String) {
    data object Rewarded : AdType("rewarded")
    data object Interstitial : AdType("interstitial")
    data object Native : AdType("native")
    data object AppOpen : AdType("app_open")

    /**
     * Only these formats carry a size; code needing one goes through AdType.size().
     */
    sealed class AdView(val size: CloudXAdViewSize, name: String) : AdType(name) {
        data object Banner : AdView(size = CloudXAdViewSize.standard, name = "banner")
        data object MREC : AdView(size = CloudXAdViewSize.MREC, name = "mrec")
    }
}
