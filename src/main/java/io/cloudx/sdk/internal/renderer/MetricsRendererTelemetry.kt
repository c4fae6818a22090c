package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.RendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/**
 * Renderer telemetry sink: binds each event to fixed renderer metadata and forwards it as a
 * renderer metric to [MetricsTelemetryTracker]. Events with a blank metric name are dropped.
 */
internal class MetricsRendererTelemetry(
    private val tracker: MetricsTelemetryTracker,
    private val context: RendererTelemetryContext,
) : RendererTelemetry {

    override fun track(
        metricName: String,
        reason: String?,
        errorDomain: String?,
        errorCode: Int?,
        value: Long?,
    ) {
        // A blank name has no metric to report, so the event is dropped without a call to the
        // tracker.
        if (metricName.isBlank()) return
        // Every event is sent as a renderer error metric with the fixed renderer context.
        tracker.track(
            TelemetryMetric.RendererError(
                context,
                metricName,
                reason,
                errorDomain,
                errorCode,
                value,
            )
        )
    }
}
