package io.cloudx.sdk.internal.renderer.vast

/** Size of the inline mute button and its distance from the container's edges, in pixels. */
internal data class MuteControlLayout(
    val buttonSizePx: Int,
    val edgeMarginPx: Int,
)
