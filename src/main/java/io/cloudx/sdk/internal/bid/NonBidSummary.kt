/*
 * Turns a bid response's no-bid reason and its per-seat non-bids into one readable line. The
 * response-level code becomes "NBR: code (name)" and each seat non-bid becomes "seat=name (code)
 * for impId". The parts are joined with ". ", and null is returned when nothing was reported.
 */
package io.cloudx.sdk.internal.bid

internal fun nonBidSummary(response: BidResponse): String? =
    nonBidSummary(response.nbr, response.seatNonBids)

internal fun nonBidSummary(
    nbr: Int?,
    seatNonBids: List<SeatNonBid>
): String? {
    val summaries = buildList {
        nbr?.let { 
            add("NBR: $it (${it.nbrReasonName()})")
        }
        if (seatNonBids.isNotEmpty()) {
            val noBidSummaries = buildList {
                seatNonBids.forEach { seatBid ->
                    seatBid.nonBids.forEach { nonBid ->
                        val seat = seatBid.seat ?: "unknown"
                        val impId = nonBid.impId ?: "unknown"
                        add("$seat=${nonBid.statusCode.nonBidReasonName()} (${nonBid.statusCode}) for $impId")
                    }
                }
            }
            // If every seat has an empty nonBids list, no entry is added, so no bare "Seat
            // non-bids:" prefix appears.
            if (noBidSummaries.isNotEmpty()) {
                add("Seat non-bids: ${noBidSummaries.joinToString(", ")}")
            }
        }
    }
    // For example, nbr 2 with no seat non-bids gives "NBR: 2 (InvalidRequest)", and null nbr with
    // no entries gives null.
    return summaries.joinToString(". ").ifEmpty { null }
}

/**
 * Codes missing from this table fall back to "Unknown", and the caller still prints the numeric
 * code beside the name.
 */
private fun Int.nonBidReasonName(): String = when (this) {
    0 -> "NoBid"
    100 -> "Error"
    101 -> "Timeout"
    103 -> "BidderUnreachable"
    300 -> "Rejected"
    301 -> "BelowFloor"
    303 -> "CategoryMappingInvalid"
    304 -> "BelowDealFloor"
    351 -> "CreativeSizeNotAllowed"
    352 -> "CreativeNotSecure"
    else -> "Unknown"
}

private fun Int.nbrReasonName(): String = when (this) {
    0 -> "UnknownError"
    1 -> "TechnicalError"
    2 -> "InvalidRequest"
    3 -> "KnownWebSpider"
    4 -> "SuspectedNonHumanTraffic"
    5 -> "ProxyIP"
    6 -> "UnsupportedDevice"
    7 -> "BlockedPublisher"
    8 -> "UnmatchedUser"
    10 -> "DailyReaderCapMet"
    11 -> "DailyDomainCapMet"
    else -> "Unknown"
}
