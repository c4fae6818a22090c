/*
 * Carries what an adapter needs to supply bid extras for one ad unit and ad format, built by
 * AdapterParamsFactory.createBidExtrasParams with a component-level logger.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams

/**
 * Implementation of CloudXAdapterBidExtrasParams.
 * Internal implementation detail for adapter params creation.
 */
@Suppress("internal_api")
internal class BidExtrasParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adFormat: CloudXAdFormat,
    override val serverExtras: Bundle,
    override val listener: CloudXAdapterBidExtrasListener,
    override val logger: CloudXLogger
) : CloudXAdapterBidExtrasParams {
    override val sdkVersion: String = SDK_VERSION
    override val sdkVersionCode: Int = SDK_VERSION_CODE
    /**
     * No local extras are passed in at the bid-extras stage, so the map is always empty and never
     * null.
     */
    override val localExtras: Map<String, Any> = emptyMap()
}
