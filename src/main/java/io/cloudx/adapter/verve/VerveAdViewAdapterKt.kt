/*
 * Banner helpers: the vendor tag set on each ad view and the CloudX-to-HyBid size mapping.
 */
@file:JvmName("VerveAdViewAdapterKt")

package io.cloudx.adapter.verve

import io.cloudx.sdk.adapter.CloudXAdViewSize

import net.pubnative.lite.sdk.models.AdSize

const val MEDIATION_VENDOR = "cloudx"

internal fun adSizeFor(size: CloudXAdViewSize): AdSize {
    return when {
        // For example, 728x90 falls back to 320x50.
        size == CloudXAdViewSize.MREC || size.w == 300 && size.h == 250 -> AdSize.SIZE_300x250
        else -> AdSize.SIZE_320x50
    }
}
