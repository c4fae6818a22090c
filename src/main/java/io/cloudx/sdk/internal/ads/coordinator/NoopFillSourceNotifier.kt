/*
 * Discards every load report; a FillSourceNotifier that sends nothing.
 */
package io.cloudx.sdk.internal.ads.coordinator

internal object NoopFillSourceNotifier : FillSourceNotifier {
    override fun notifyLoadSuccess(adUnitId: String, auctionId: String, fillSource: String) = Unit
}
