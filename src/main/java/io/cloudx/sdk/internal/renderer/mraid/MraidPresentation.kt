package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlin.time.Duration

/**
 * What [MraidAdActivity] presents: the loaded [webView], [onVisible] called once the creative is
 * on screen, the [closeButtonDelay] before the close button appears (for a rewarded ad the button
 * waits for [MraidAdActivity.markCloseAllowed] instead) and the [rendererTelemetry] for the
 * container's own events.
 */
internal class MraidPresentation(
    val webView: MraidWebView,
    val onVisible: () -> Unit,
    val closeButtonDelay: Duration,
    val isRewarded: Boolean,
    val rendererTelemetry: RendererTelemetry,
)
