package io.cloudx.sdk.internal.renderer.vast

/**
 * UI-facing state derived from the current VAST playback progress.
 */
internal data class VastContainerUiState(
    val countdownSeconds: Int? = null,
    val progressFraction: Float = 1f,
    val skipEnabled: Boolean = false,
    val closeVisible: Boolean = false,
    val ctaVisible: Boolean = false,
    val linearClickable: Boolean = false,
    val endCardClickable: Boolean = false,
    /** Set when playback stalled past its deadline: the close control is offered. */
    val escapeHatch: Boolean = false,
)
