package io.cloudx.sdk.internal.ads

/** Parameters that can be passed to [AdWrapper.load]. */
data class AdWrapperLoadParams(
    /**
     * Floor revenue per impression in USD; null when not set.
     */
    val floorRevenuePerImpressionUsd: Double? = null,
)
