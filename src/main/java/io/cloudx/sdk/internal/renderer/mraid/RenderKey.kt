/*
 * Bundles rendering inputs as a data class whose generated equals and hashCode compare all eight
 * fields.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal data class RenderKey(
    val placementType: MraidPlacementType,
    val supportsInlineVideo: Boolean,
    val widthDp: Int,
    val heightDp: Int,
    val advertisingId: String,
    val lat: Boolean,
    val rendererDebug: Boolean,
    val appId: String,
)
