package io.cloudx.sdk.internal.renderer.vast

/**
 * UI-facing state derived from the current VAST playback progress.
 */
internal data class VastContainerUiState(
    val countdownSeconds: Int? = null,
    val countdownFraction: Float = 1f,
    val skipVisible: Boolean = false,
    val closeVisible: Boolean = false,
    val ctaVisible: Boolean = false,
    val videoClickEnabled: Boolean = false,
    val endCardTapEnabled: Boolean = false,
)
