/*
 * Holds one bid as an immutable data class, carrying its markup, revenue, network, rank, raw JSON
 * and adapter extras.
 */
package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.CreativeType
import org.json.JSONObject

/**
 * Unless passed, networkNameRaw takes the network's own name and the optional fields stay null.
 */
internal data class Bid(
    val id: String,
    val adm: String,
    val revenue: Double,
    val adNetwork: AdNetwork,
    val rank: Int,
    val adapterExtras: Bundle,
    val rawJson: JSONObject,
    val creativeType: CreativeType? = null,
    val playerConfig: PlayerConfig? = null,
    val dealId: String? = null,
    val creativeId: String? = null,
    val roundId: String? = null,
    val lineItemId: String? = null,
    val bidPayload: String = "",
    val arbiterBidPayload: String? = null,
    val mtype: OpenRtbMarkupType? = null,
    val networkNameRaw: String = adNetwork.networkName,
    val adomain: List<String>? = null,
) {
    /**
     * Read from adapterExtras on every access, so it is null when "placement_id" is absent.
     */
    val networkPlacement
        get() = adapterExtras.getString("placement_id")
}
