package io.cloudx.sdk.internal.telemetry

/**
 * Configuration for a TelemetryMetric service instance.
 *
 * @property sampleRate Probability [0.0, 1.0] that a metric payload will be sent.
 */
data class TelemetryMetricConfig(
    val sampleRate: Double,
)
