/*
 * Pairs an advertising identifier string with a flag for whether ad tracking is limited.
 */
package io.cloudx.sdk.internal.advertisingid

data class AdvertisingIdData(
    val advertisingId: String,
    val isLimitAdTrackingEnabled: Boolean,
)
