package io.cloudx.sdk.internal.telemetry

/**
 * Configuration for the TelemetryLogs service.
 *
 * @property maxBufferSize Maximum number of log entries before a batch is flushed.
 * @property flushIntervalSeconds Interval in seconds between periodic batch sends.
 */
data class TelemetryLogsConfig(
    val maxBufferSize: Int = 300,
    val flushIntervalSeconds: Long = 10,
)
