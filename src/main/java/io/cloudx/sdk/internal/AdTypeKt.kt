/*
 * Converts between the public CloudXAdFormat and the internal AdType, and reads the view size that
 * only AdView types carry. The two conversions are inverses for the six listed formats.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdViewSize

/**
 * Returns the size of an [AdType.AdView]; throws [IllegalStateException] for other ad types.
 */
internal fun AdType.size(): CloudXAdViewSize {
    check(this is AdType.AdView) {
        "size() called on non-AdView AdType: $this"
    }
    return size
}

internal fun CloudXAdFormat.toAdTypeOrNull(): AdType? {
    // Compares formats by name, so any format whose name is not one of the six listed names yields
    // null.
    return when (name) {
        CloudXAdFormat.BANNER.name -> AdType.AdView.Banner
        CloudXAdFormat.MREC.name -> AdType.AdView.MREC
        CloudXAdFormat.INTERSTITIAL.name -> AdType.Interstitial
        CloudXAdFormat.REWARDED.name -> AdType.Rewarded
        CloudXAdFormat.NATIVE.name -> AdType.Native
        CloudXAdFormat.APP_OPEN.name -> AdType.AppOpen
        else -> null
    }
}

/**
 * The nested when has no else branch, so a new AdView subtype will not compile until it is mapped
 * here.
 */
internal fun AdType.toCloudXAdFormat(): CloudXAdFormat {
    return when (this) {
        is AdType.AdView -> when (this) {
            is AdType.AdView.Banner -> CloudXAdFormat.BANNER
            is AdType.AdView.MREC -> CloudXAdFormat.MREC
        }
        is AdType.Interstitial -> CloudXAdFormat.INTERSTITIAL
        is AdType.Rewarded -> CloudXAdFormat.REWARDED
        is AdType.Native -> CloudXAdFormat.NATIVE
        is AdType.AppOpen -> CloudXAdFormat.APP_OPEN
    }
}
