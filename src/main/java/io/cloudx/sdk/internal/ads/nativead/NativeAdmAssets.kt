package io.cloudx.sdk.internal.ads.nativead

/**
 * The OpenRTB native assets extracted from an `adm` payload by [NativeAdmParser].
 */
internal data class NativeAdmAssets(
    val title: String?,
    val body: String?,
    val advertiser: String?,
    val callToAction: String?,
    val starRating: Double?,
    val iconUrl: String?,
    val mainImageUrl: String?,
    val linkUrl: String?,
)
