/*
 * Builds the JSON body for an arbiter call: the request id, the config payload token, the
 * serialized SDK block and the configured bids. The bids are written with realized prices taken
 * from the store when one was given.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import org.json.JSONObject

internal class ArbiterRequestProvider(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayloadToken: String,
    private val realizedPriceStore: RealizedPriceStore? = null,
) {
    suspend fun create(
        id: String,
        configuration: CloudXArbiterConfiguration,
    ): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("configPayload", configPayloadToken)
            put("sdk", sdkBlockProvider.create().toJson())
            // The store may be null, and it is passed on to the bids' serializer in either case.
            put("bids", configuration.bids.toJsonArray(realizedPriceStore))
        }
    }
}
