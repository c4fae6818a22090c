package io.cloudx.sdk.internal.renderer

/** Renderer telemetry that discards every event. */
internal object NoopRendererTelemetry : RendererTelemetry {
    /**
     * Accepts every event and does nothing, so callers need no null check.
     */
    override fun track(
        metricName: String,
        reason: String?,
        errorDomain: String?,
        errorCode: Int?,
        value: Long?,
    ) = Unit
}
