package io.cloudx.sdk.internal.telemetry

/**
 * Configuration for the TelemetryEvents service.
 *
 * @property maxRetries Maximum number of retry attempts for failed deliveries.
 * @property retryBaseDelaySeconds Base delay in seconds for the first retry.
 * @property maxPendingStoreSizeBytes Maximum size of the pending events store in bytes.
 * @property oncePerAuctionEvents Event names that apply to once per auction.
 */
data class TelemetryEventsConfig(
    val maxRetries: Int = 3,
    val retryBaseDelaySeconds: Double = 1.0,
    val maxPendingStoreSizeBytes: Long = 5 * 1024 * 1024,
    val oncePerAuctionEvents: Set<String> = emptySet(),
)
