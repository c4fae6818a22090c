/*
 * Records WebView click telemetry: the destination scheme when it is allowed, and the click
 * latency when it is known.
 */
package io.cloudx.sdk.internal.renderer

import android.net.Uri

internal fun trackWebViewClick(
    rendererTelemetry: RendererTelemetry,
    url: String,
    latencyMs: Long?,
) {
    clickDestinationScheme(url)?.let { rendererTelemetry.track("renderer_click_destination", it) }
    rendererTelemetry.trackWebViewClickLatency(latencyMs)
}

internal fun RendererTelemetry.trackWebViewClickLatency(latencyMs: Long?) {
    latencyMs?.let { track("renderer_click_latency_ms", value = it) }
}

/**
 * The scheme is lowercased. Parse failures, missing schemes and disallowed schemes all give null.
 */
internal fun clickDestinationScheme(url: String): String? =
    runCatching { Uri.parse(url).scheme?.lowercase() }.getOrNull()
        ?.takeIf { RendererClickUrlPolicy.isAllowedScheme(it) }
