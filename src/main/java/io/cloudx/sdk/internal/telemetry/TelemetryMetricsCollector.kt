package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collector for telemetry metrics that can be used before MetricsTelemetryTracker is initialized.
 * Metrics are queued and sent once the tracker is attached.
 */
class TelemetryMetricsCollector(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("TelemetryMetricsCollector"),
    private val maxPendingMetrics: Int = MAX_PENDING_METRICS,
) {

    companion object {
        private const val MAX_PENDING_METRICS = 100

        /**
         * Singleton instance for use across the SDK.
         */
        val instance: TelemetryMetricsCollector by lazy {
            TelemetryMetricsCollector()
        }
    }

    private val logger: CloudXLogger = CXLogger.forComponent("TelemetryMetricsCollector")

    private var tracker: io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker? = null
    private val pendingMetrics = mutableListOf<io.cloudx.sdk.internal.telemetry.TelemetryMetric>()

    /**
     * Track a metric. If tracker is not yet attached, the metric is queued.
     */
    fun track(metric: io.cloudx.sdk.internal.telemetry.TelemetryMetric) {
        // Reads and writes of tracker and pendingMetrics happen only inside coroutines on this
        // scope, so with the default main scope they run one at a time and need no lock.
        scope.launch {
            val t = tracker
            if (t != null) {
                t.track(metric)
            } else {
                // Queue the metric for later delivery
                if (pendingMetrics.size < maxPendingMetrics) {
                    pendingMetrics.add(metric)
                } else {
                    logger.w("Metrics queue full, dropping metric: ${metric.name}")
                }
            }
        }
    }

    /**
     * Attach a tracker. Any pending metrics will be sent to the tracker.
     */
    internal fun attachTracker(metricsTelemetryTracker: io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker) {
        // Draining runs in the same coroutine before tracker is set, so no track call can reach
        // the new tracker ahead of the queued metrics; queued order is kept.
        scope.launch {
            // First, send any pending metrics
            pendingMetrics.forEach { metricsTelemetryTracker.track(it) }
            pendingMetrics.clear()

            // Then attach the tracker for future metrics
            tracker = metricsTelemetryTracker
        }
    }

    /**
     * Detach the tracker and drop any pending metrics.
     */
    fun detachTracker() {
        scope.launch {
            // Metrics tracked after this point queue again until another tracker is attached.
            tracker = null
            pendingMetrics.clear()
        }
    }
}
