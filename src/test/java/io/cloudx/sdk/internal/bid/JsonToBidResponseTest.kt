/*
 * Tests String.jsonToBidResponse on OpenRTB-style JSON built by the bid and response helpers. It
 * covers how ranks are assigned and how seat names map to AdNetwork values. It also covers which
 * cloudx bids survive by creative type, which malformed inputs fail the whole response, and how a
 * response with no bids still carries nbr, its payloads and seatnonbid. The parser takes an
 * EventTelemetryTracker, so a tracker with every endpoint null is built lazily and shared by all
 * parses.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JsonToBidResponseTest {

    /** A tracker with no endpoints configured, so reported errors go nowhere. */
    private val tracker: EventTelemetryTracker by lazy {
        val context = RuntimeEnvironment.getApplication()
        // Built on first use, once Robolectric's application context exists.
        EventTelemetryTracker(
            sdkBlockProvider = SDKBlockProvider(context),
            configPayload = "",
            endpoints = EventTelemetryEndpoints(null, null, null, null, null, null, null, null, null, null, null),
            api = EventTelemetryApi(context, "app-key"),
            pendingEventStore = CXPendingEventStore(
                file = File(context.cacheDir, "pending-test"),
                serialize = PendingTelemetryEvent::toJsonLine,
                deserialize = { PendingTelemetryEvent.fromJsonLine(it) },
            ),
            trustedClock = TrustedClock(),
        )
    }

    /**
     * runBlocking makes each test wait for the parse result.
     */
    private fun parse(json: String): CXResult<BidResponse> = runBlocking { json.jsonToBidResponse(tracker) }

    /**
     * Flattens the bids of all seats, in seat order and then bid order.
     */
    private fun bids(json: JSONObject): List<Bid> =
        (parse(json.toString()) as CXResult.Success).value.seatBids.flatMap { it.bids }

    /**
     * Every bid gets price 1.25 and an adm. mtype is set only when passed, and an ext object is
     * added only when ext pairs are given.
     */
    private fun bid(id: String, vararg ext: Pair<String, Any>, mtype: Int? = null) =
        JSONObject().put("id", id).put("price", 1.25).put("adm", "<ad/>")
            .apply { mtype?.let { put("mtype", it) } }
            .apply { if (ext.isNotEmpty()) put("ext", JSONObject().apply { ext.forEach { (k, v) -> put(k, v) } }) }

    /**
     * Seats are written in the order given, which fixes the bid positions used for ranking.
     */
    private fun response(vararg seats: Pair<String, List<JSONObject>>) = JSONObject()
        .put("id", "auction-1")
        .put("seatbid", JSONArray().apply {
            seats.forEach { (seat, bids) -> put(JSONObject().put("seat", seat).put("bid", JSONArray(bids))) }
        })

    @Test
    fun bidsWithoutRankAreRankedByTheirPositionInTheWholeResponse() {
        // The positions across the whole response are a=1, b=2, c=3 and d=4. a keeps its explicit
        // rank 5, b and c take their positions, and d's rank 0 is treated like a missing one, so d
        // gets 4.
        val parsed = bids(response(
            "meta" to listOf(bid("a", "rank" to 5), bid("b")),
            "vungle" to listOf(bid("c"), bid("d", "rank" to 0)),
        ))
        assertEquals(listOf("a" to 5, "b" to 2, "c" to 3, "d" to 4), parsed.map { it.id to it.rank })
        // The seat names "meta" and "vungle" map to AdNetwork.Meta and AdNetwork.Vungle.
        assertEquals(listOf(AdNetwork.Meta, AdNetwork.Meta, AdNetwork.Vungle, AdNetwork.Vungle), parsed.map { it.adNetwork })
    }

    @Test
    fun malformedResponseFailsAsInvalidResponse() {
        // Each of the three inputs must fail with NETWORK_INVALID_RESPONSE and not throw.
        val inputs = listOf(
            "not json",
            // no auction id
            JSONObject().put("seatbid", JSONArray()).toString(),
            // a bid without its required price fails the whole response
            response("meta" to listOf(JSONObject().put("id", "x"))).toString(),
        )
        for (input in inputs) {
            val result = parse(input)
            assertEquals(input, CloudXErrorCode.NETWORK_INVALID_RESPONSE, (result as? CXResult.Failure)?.error?.code)
        }
    }

    @Test
    fun cloudXBidNeedsACreativeTypeFromExtOrMtype() {
        // The parse still succeeds, but the cloudx bids "none" (no type) and "audio" (mtype 3) are
        // left out. mtype 2 gives VAST, and the ext creativeType "native" wins over mtype 1.
        val parsed = bids(response(
            "cloudx" to listOf(
                bid("none"),
                bid("audio", mtype = 3),
                bid("video", mtype = 2),
                bid("named", "creativeType" to "native", mtype = 1),
            ),
            // Other networks render their own creatives, so no type is needed.
            "meta" to listOf(bid("meta")),
        ))
        assertEquals(
            listOf("video" to CreativeType.VAST, "named" to CreativeType.NATIVE, "meta" to null),
            parsed.map { it.id to it.creativeType },
        )
    }

    @Test
    fun emptyResponseIsValidAndCarriesNoBidDetails() {
        // A non-bid for impression imp-1 with status code 301 under the meta seat.
        val nonBid = JSONObject().put("impid", "imp-1").put("statuscode", 301)
        val seatNonBid = JSONObject().put("seat", "meta").put("nonbid", JSONArray().put(nonBid))
        // nbr 2 and a blank arbiterAuctionPayload. There is no seatbid key at all.
        val json = JSONObject().put("id", "auction-2").put("nbr", 2).put("ext", JSONObject()
            .put("auctionPayload", "ap")
            .put("arbiterAuctionPayload", " ")
            .put("seatnonbid", JSONArray().put(seatNonBid)))
        val response = (parse(json.toString()) as CXResult.Success).value
        // A missing seatbid yields an empty list and not a failure.
        assertEquals(emptyList<SeatBid>(), response.seatBids)
        assertEquals(2, response.nbr)
        assertEquals("ap", response.auctionPayload)
        // A blank arbiter payload is read as null.
        assertEquals(null, response.arbiterAuctionPayload)
        assertEquals(listOf(SeatNonBid(seat = "meta", nonBids = listOf(NonBid(impId = "imp-1", statusCode = 301)))), response.seatNonBids)
    }
}
