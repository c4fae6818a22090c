package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlinx.coroutines.flow.StateFlow

/**
 * The arguments for [VastPresenter.present]: the [webView] to show, the ad's [ctaText] (null when
 * absent), the [orientation] (null when unknown), the [uiState] that drives the container, the
 * [listener] that carries the container's intents back, and the [rendererTelemetry] through which
 * the container reports its own events.
 */
internal class VastPresentation(
    val webView: VastWebView,
    val ctaText: String?,
    val orientation: String?,
    /** The state the container's controls observe. */
    val uiState: StateFlow<VastContainerUiState>,
    /** Carries the container's control intents (skip / close / CTA / click) back. */
    val listener: Listener,
    /** Carries container-level telemetry upward. */
    val rendererTelemetry: RendererTelemetry,
) {
    /**
     * Each callback reports one user or container intent; the presentation itself does not act on
     * them.
     */
    interface Listener {
        fun onClose()
        /**
         * Hands the overlay controls to the listener once the container has created them.
         */
        fun onControlsReady(controls: VastOverlayControls)
        fun onCtaClick()
        fun onEndCardClick()
        fun onSkip()
        fun onVideoClick()
        fun onVisible()
    }
}
