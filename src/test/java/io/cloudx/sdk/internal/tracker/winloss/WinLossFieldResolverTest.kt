/*
 * Builds one win/loss payload with a single tracking value set and checks how each kind of
 * payloadMap value is resolved.
 */
package io.cloudx.sdk.internal.tracker.winloss

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.LossReason
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WinLossFieldResolverTest {

    @Test
    fun trackingFieldsTakeTheAuctionsValuesAndStayEmptyWithoutOne() {
        val fields = TrackingFieldResolver().apply { setSdkParam("auction-1", "sdk.customData", "level-3") }
        val bid = Bid("bid-1", "<ad/>", 1.5, AdNetwork.CloudX, 1, Bundle(), JSONObject())
        // The four entries cover a tracking field that has a value for the auction, a tracking
        // field without one, a plain string and a null value.
        val payload = WinLossFieldResolver(
            mapOf("data" to "sdk.customData", "placement" to "sdk.placement", "source" to "sdk", "none" to null),
            fields,
        ).buildWinLossPayload("auction-1", bid, LossReason.LOST_TO_HIGHER_BID, BidLifecycleEvent.LOSS)
        // Expected results: the auction's customData, an empty string for sdk.placement, "sdk"
        // passed through unchanged, and no key at all for the null entry.
        assertEquals(listOf("level-3", "", "sdk", false),
            listOf(payload["data"], payload["placement"], payload["source"], payload.containsKey("none")))
    }
}
