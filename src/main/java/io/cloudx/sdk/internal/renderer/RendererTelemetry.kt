/*
 * Declares the one call renderer code uses to record a metric, with every detail beyond the name
 * optional.
 */
package io.cloudx.sdk.internal.renderer

/**
 * Renderer telemetry port.
 */
internal interface RendererTelemetry {
    fun track(
        metricName: String,
        reason: String? = null,
        errorDomain: String? = null,
        errorCode: Int? = null,
        value: Long? = null,
    )
}
