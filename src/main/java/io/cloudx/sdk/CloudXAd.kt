package io.cloudx.sdk

/**
 * CloudX Ad object base interface.
 */
interface CloudXAd {

    /**
     * Revenue value, **USD**.
     * See [CloudXAd.revenuePrecision].
     */
    val revenue: Double

    /**
     * Precision of the [CloudXAd.revenue].
     * Defaults to "estimated".
     */
    val revenuePrecision: String
        get() = "estimated"

    /**
     * Network name for this creative, may be empty.
     */
    val networkName: String

    /**
     * Ad format.
     */
    val adFormat: CloudXAdFormat

    /**
     * Ad unit Id associated with this creative.
     */
    val adUnitId: String

    /**
     * Placement associated with this creative.
     */
    val placement: String?

    /**
     * Additional info.
     */
    val adValues: Map<String, String>
        get() = emptyMap()


    /**
     * Network-specific placement of this creative.
     */
    val networkPlacement: String?


    /**
     * This field is not null only for native ads.
     */
    val nativeAd: CloudXNativeAd?
        get() = null
}
