/*
 * Reports each successful load as a broadcast carrying ad unit, auction id and fill source when
 * the debug flag is on; the flag check, intent creation and sending are injectable functions.
 */
package io.cloudx.sdk.internal.ads.coordinator

import android.content.Context
import android.content.Intent

internal class BroadcastFillSourceNotifier(
    private val context: Context,
    private val isEnabled: () -> Boolean = { readFillSourceDebugFlag() },
    private val intentFactory: (String) -> Intent = { Intent(it) },
    private val broadcastSender: (Intent) -> Unit = { context.sendBroadcast(it) },
) : FillSourceNotifier {

    override fun notifyLoadSuccess(adUnitId: String, auctionId: String, fillSource: String) {
        if (!isEnabled()) return
        // setPackage keeps delivery inside the host app's own package.
        val intent = intentFactory(ACTION).setPackage(context.packageName).apply {
            putExtra(EXTRA_AD_UNIT_ID, adUnitId)
            putExtra(EXTRA_AUCTION_ID, auctionId)
            putExtra(EXTRA_FILL_SOURCE, fillSource)
        }
        // Any throwable from sending is caught and dropped, so reporting cannot fail the load.
        runCatching { broadcastSender(intent) }
    }

    private companion object {
        const val ACTION = "io.cloudx.sdk.debug.FILL_SOURCE"
        const val EXTRA_AD_UNIT_ID = "adUnitId"
        const val EXTRA_AUCTION_ID = "auctionId"
        const val EXTRA_FILL_SOURCE = "fillSource"
    }
}
