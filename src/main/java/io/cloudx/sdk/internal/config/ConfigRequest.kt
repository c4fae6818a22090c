package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.wire.v2.PrivacyBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlock

/**
 * Request payload for fetching config; forceTestMode defaults to null so callers that omit it
 * leave test mode unset rather than false.
 */
internal data class ConfigRequest(
    val id: String,
    val sdk: SDKBlock,
    val privacy: PrivacyBlock,
    val adapterMetadata: List<AdapterMetadata>,
    /**
     * Optional flag to force test mode; `null` when not set.
     */
    val forceTestMode: Boolean? = null,
)
