/*
 * Reports successful loads with their fill source; broadcast and no-op implementations exist.
 */
package io.cloudx.sdk.internal.ads.coordinator

internal interface FillSourceNotifier {
    fun notifyLoadSuccess(adUnitId: String, auctionId: String, fillSource: String)
}
