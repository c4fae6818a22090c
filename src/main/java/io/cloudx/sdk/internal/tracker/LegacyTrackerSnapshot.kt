/*
 * Immutable bundle of auction, ad unit and device fields, of which only deviceIFV may be null.
 */
package io.cloudx.sdk.internal.tracker

internal data class LegacyTrackerSnapshot(
    val auctionId: String,
    val adUnitId: String,
    val deviceModel: String,
    val deviceOS: String,
    val osVersion: String,
    val country: String,
    val deviceIFV: String?,
    val deviceIFA: String
)
