package io.cloudx.sdk.mediator

import io.cloudx.sdk.CloudXAdFormat

/**
 * Represents information about an ad.
 */
interface CloudXMediatorAdInfo {
    /**
     * Returns revenue value of the ad.
     */
    val revenue: Double

    /**
     * Returns the ad format of the ad.
     */
    val adFormat: CloudXAdFormat

    /**
     * Returns the placement name configured for the ad unit.
     */
    val placement: String

    /**
     * Returns the ad unit id associated with the ad
     */
    val mediatorAdUnitId: String

    /**
     * Returns the precision of the ad revenue.
     */
    val revenuePrecision: String

    /**
     * Returns the name of the ad network that served the ad.
     */
    val networkName: String

    /**
     * Returns the ad network placement name.
     */
    val networkPlacement: String

    /**
     * Returns creative ID of the ad.
     */
    val creativeId: String
}
