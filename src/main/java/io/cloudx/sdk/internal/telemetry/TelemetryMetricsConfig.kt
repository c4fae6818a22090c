/*
 * Holds telemetry sending settings: interval, queue cap, sample rate and per-metric configs.
 */
package io.cloudx.sdk.internal.telemetry

data class TelemetryMetricsConfig(
    val sendIntervalSeconds: Long = 60,
    val maxQueueSize: Int = 300,
    val sampleRate: Double = 1.0,
    val metrics: Map<String, TelemetryMetricConfig> = emptyMap(),
)
