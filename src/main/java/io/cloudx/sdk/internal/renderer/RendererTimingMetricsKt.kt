/*
 * Runs a block, reports its uptime duration as WEBVIEW_CREATE_MS, and returns its result; a
 * throwing block reports nothing.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.common.service.TimeProviderService

internal fun <T> RendererTelemetry.trackWebViewCreate(
    timeProvider: TimeProviderService = TimeProviderService(),
    block: () -> T,
): T {
    val startTime = timeProvider.uptimeMillis()
    val result = block()
    val value = (timeProvider.uptimeMillis() - startTime).coerceAtLeast(0)
    track(metricName = RendererMetricName.WEBVIEW_CREATE_MS, value = value)
    return result
}
