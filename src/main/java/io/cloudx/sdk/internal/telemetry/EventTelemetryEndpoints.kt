/*
 * Collects the per-event telemetry endpoint URLs from a Config into one immutable value. create
 * copies each sdk endpoint field into the matching property, and any URL may be null.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.config.Config

/** All structured telemetry SDK event endpoint URLs. */
internal data class EventTelemetryEndpoints(
    val init: String?,
    val bidReq: String?,
    val loadSuccess: String?,
    val loss: String?,
    val orchestratorSelection: String?,
    val impression: String?,
    val click: String?,
    val reward: String?,
    val error: String?,
    val adRevenue: String?,
    val gamAuctionResult: String?,
) {
    companion object {
        /**
         * Fields are mapped one to one, so a new event endpoint needs both a property above and a
         * line in this call. Null values are passed through unchanged.
         */
        fun create(config: Config) = EventTelemetryEndpoints(
            init = config.sdkInitEndpointUrl,
            bidReq = config.sdkBidReqEndpointUrl,
            loadSuccess = config.sdkLoadSuccessEndpointUrl,
            loss = config.sdkLossEndpointUrl,
            orchestratorSelection = config.sdkOrchestratorSelectionEndpointUrl,
            impression = config.sdkImpressionEndpointUrl,
            click = config.sdkClickEndpointUrl,
            reward = config.sdkRewardEndpointUrl,
            error = config.sdkErrorEndpointUrl,
            adRevenue = config.sdkAdRevenueEndpointUrl,
            gamAuctionResult = config.sdkGamAuctionResultEndpointUrl,
        )
    }
}
