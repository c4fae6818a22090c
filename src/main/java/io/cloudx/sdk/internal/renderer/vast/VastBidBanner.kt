package io.cloudx.sdk.internal.renderer.vast

internal fun calculateMuteControlLayout(
    containerWidthPx: Int,
    containerHeightPx: Int,
    density: Float,
): MuteControlLayout {
    // Example at density 2 in a 60x200 container: button 96 capped to 60, margin 8 capped to 0.
    val buttonSizePx = (48 * density).toInt()
        .coerceAtMost(minOf(containerWidthPx, containerHeightPx))
        .coerceAtLeast(0)
    val edgeMarginPx = (4 * density).toInt()
        .coerceAtMost(((minOf(containerWidthPx, containerHeightPx) - buttonSizePx) / 2).coerceAtLeast(0))
    return MuteControlLayout(buttonSizePx = buttonSizePx, edgeMarginPx = edgeMarginPx)
}
