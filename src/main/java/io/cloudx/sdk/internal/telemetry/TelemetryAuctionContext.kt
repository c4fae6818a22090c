/*
 * Describes one auction for telemetry and serialises it with toJson. auctionId and adUnitId are
 * non-null and always written. Every optional field is written only when it holds non-blank text.
 */
package io.cloudx.sdk.internal.telemetry

/**
 * Telemetry-only auction context.
 */
data class TelemetryAuctionContext(
    val auctionId: String,
    val adUnitId: String,
    val orchestrationId: String? = null,
    val adUnitType: String? = null,
    val adUnitName: String? = null,
    val placement: String? = null,
    val customData: String? = null,
    val mediatorName: String? = null,
    val winningBidderName: String? = null
) {
    /**
     * Unlike toRendererJson, the two required ids skip the blank check, so a blank auctionId still
     * produces an "auctionId" key holding that blank value.
     */
    fun toJson(): org.json.JSONObject = org.json.JSONObject().apply {
        put("auctionId", auctionId)
        put("adUnitId", adUnitId)
        if (!orchestrationId.isNullOrBlank()) put("orchestrationId", orchestrationId)
        if (!adUnitType.isNullOrBlank()) put("adUnitType", adUnitType)
        if (!adUnitName.isNullOrBlank()) put("adUnitName", adUnitName)
        if (!placement.isNullOrBlank()) put("placement", placement)
        if (!customData.isNullOrBlank()) put("customData", customData)
        if (!mediatorName.isNullOrBlank()) put("mediatorName", mediatorName)
        if (!winningBidderName.isNullOrBlank()) put("winningBidderName", winningBidderName)
    }
}
