@file:JvmName("JsonToBidResponseKt")

package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toBundle
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "jsonToBidResponse"

/**
 * Parses the auction's answer, an OpenRTB 2.x bid response:
 *
 * - `id` is the auction id, `nbr` the optional no-bid reason;
 * - `seatbid[].seat` names the bidder, which selects the [AdNetwork] (see [toAdNetwork]) and is
 *   kept as [Bid.networkNameRaw];
 * - `seatbid[].bid[]` carry `id`, `price`, `adm`, `adomain`, `crid`, `dealid` and `mtype`, and in
 *   their `ext`: `rank`, `adapterExtras` (the adapter's server extras), `bidPayload`,
 *   `arbiterBidPayload`, `roundId`, `lineItemId`, `creativeType` (a [CreativeType] name) and
 *   `playerConfig` (delays in seconds);
 * - the response `ext` carries `auctionPayload`, `arbiterAuctionPayload` and `seatnonbid[]`
 *   (`seat`, `nonbid[].impid`, `nonbid[].statuscode`).
 *
 * A bid without `ext.rank` is ranked by its position in the response. A CloudX bid whose creative
 * type is given neither by `ext.creativeType` nor by `mtype` can't be rendered and is dropped. A
 * response that is not valid JSON or lacks a required field fails as
 * [CloudXErrorCode.NETWORK_INVALID_RESPONSE] and is reported through [eventTelemetryTracker].
 */
internal suspend fun String.jsonToBidResponse(
    eventTelemetryTracker: EventTelemetryTracker,
): CXResult<BidResponse> = withIOContext {
    // Parsing runs in the IO context, off the caller's thread.
    try {
        val root = JSONObject(this@jsonToBidResponse)
        val ext = root.optJSONObject("ext")
        // Bids are ranked by their order in the whole response when the server gives no rank.
        var position = 0
        // A seatbid or bid element that is not a JSON object throws and fails the whole response.
        val seatBids = root.optJSONArray("seatbid").objects().map { seatJson ->
            val seat = seatJson.optString("seat")
            SeatBid(
                bids = seatJson.optJSONArray("bid").objects().mapNotNull { bidJson ->
                    position += 1
                    bidJson.toBid(seat, position)
                }
            )
        }
        // id is required: getString throws when it is absent, which fails the whole response. The
        // ext fields fall back to empty or null.
        BidResponse(
            auctionId = root.getString("id"),
            seatBids = seatBids,
            auctionPayload = ext?.optString("auctionPayload").orEmpty(),
            arbiterAuctionPayload = ext?.optNonBlankString("arbiterAuctionPayload"),
            nbr = if (root.has("nbr")) root.getInt("nbr") else null,
            seatNonBids = ext?.optJSONArray("seatnonbid").objects().map { it.toSeatNonBid() },
        ).toSuccess()
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller is not reported as an invalid response.
        throw e
    } catch (e: Exception) {
        // Any malformed required field fails the whole response rather than yielding part of it.
        CXLogger.e(TAG, "Failed to parse bid response JSON", e)
        eventTelemetryTracker.trackError("Failed to parse bid response", e.message)
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = e)
    }
}

/**
 * Returns null for a CloudX bid without a renderable creative type.
 */
private fun JSONObject.toBid(seat: String, position: Int): Bid? {
    val ext = optJSONObject("ext")
    val adNetwork = seat.toAdNetwork()
    val mtype = OpenRtbMarkupType.from(if (has("mtype")) getInt("mtype") else null)
    // The ext name is matched against CreativeType names, ignoring case. An unknown name falls
    // back to the type derived from mtype.
    val creativeType = ext?.optNonBlankString("creativeType")
        ?.let { name -> CreativeType.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } }
        ?: mtype?.toCreativeType()
    // A missing id throws, failing the whole response rather than dropping this bid.
    val id = getString("id")
    // Only CloudX bids are dropped; bids of other networks are kept with a null creative type.
    if (adNetwork == AdNetwork.CloudX && creativeType == null) {
        CXLogger.w(TAG, "Dropping CloudX bid $id: no renderable creative type")
        return null
    }
    // A rank that is absent, zero or negative falls back to the position: rank 0 at position 3
    // gives rank 3. A blank seat is reported under the network's own name.
    return Bid(
        id = id,
        adm = optString("adm"),
        revenue = getDouble("price"),
        adNetwork = adNetwork,
        rank = ext?.optInt("rank", 0)?.takeIf { it > 0 } ?: position,
        adapterExtras = ext?.optJSONObject("adapterExtras")?.toBundle() ?: Bundle(),
        rawJson = this,
        creativeType = creativeType,
        playerConfig = ext?.optJSONObject("playerConfig")?.toPlayerConfig(),
        dealId = optNonBlankString("dealid"),
        creativeId = optNonBlankString("crid"),
        roundId = ext?.optNonBlankString("roundId"),
        lineItemId = ext?.optNonBlankString("lineItemId"),
        bidPayload = ext?.optString("bidPayload").orEmpty(),
        arbiterBidPayload = ext?.optNonBlankString("arbiterBidPayload"),
        mtype = mtype,
        networkNameRaw = seat.ifBlank { adNetwork.networkName },
        adomain = optJSONArray("adomain")?.let { array -> List(array.length()) { array.getString(it) } },
    )
}

/**
 * Markup types without a renderer of the SDK (audio) give null.
 */
private fun OpenRtbMarkupType.toCreativeType(): CreativeType? = when (this) {
    OpenRtbMarkupType.Banner -> CreativeType.HTML
    OpenRtbMarkupType.Video -> CreativeType.VAST
    OpenRtbMarkupType.Native -> CreativeType.NATIVE
    OpenRtbMarkupType.Audio -> null
}

/**
 * mutedByDefault stays null when absent, while clickableVideo defaults to false.
 */
private fun JSONObject.toPlayerConfig(): PlayerConfig = PlayerConfig(
    closeDelay = secondsOrZero("closeDelay"),
    skipDelay = secondsOrZero("skipDelay"),
    mutedByDefault = if (has("mutedByDefault")) getBoolean("mutedByDefault") else null,
    clickableVideo = optBoolean("clickableVideo", false),
    ctaText = optNonBlankString("ctaText"),
    orientation = optNonBlankString("orientation"),
    decConfig = optJSONObject("decConfig")?.let { dec ->
        DoubleEndCardConfig(
            appIconUrl = dec.optNonBlankString("appIconUrl"),
            appName = dec.optNonBlankString("appName"),
            ctaText = dec.optNonBlankString("ctaText"),
            clickThrough = dec.optNonBlankString("clickThrough"),
        )
    },
)

/**
 * statuscode is required: getInt throws without it and fails the whole response.
 */
private fun JSONObject.toSeatNonBid(): SeatNonBid = SeatNonBid(
    seat = optNonBlankString("seat"),
    nonBids = optJSONArray("nonbid").objects().map { nonBid ->
        NonBid(
            impId = nonBid.optNonBlankString("impid"),
            statusCode = nonBid.getInt("statuscode"),
        )
    },
)

/** A finite, positive number of seconds under [key], else zero. */
private fun JSONObject.secondsOrZero(key: String): Duration {
    // optDouble gives the fallback for an absent or non-numeric value. For example, 2.5 gives 2.5
    // s, and -1 gives zero.
    val value = optDouble(key, 0.0)
    return if (value.isNaN() || value.isInfinite() || value <= 0.0) Duration.ZERO else value.seconds
}

/** Absent, null and blank values all give null. */
private fun JSONObject.optNonBlankString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/** The JSON objects of an optional array; an absent array gives an empty list. */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else List(length()) { getJSONObject(it) }
