package io.cloudx.sdk.internal.renderer.vast

import android.view.View

/** Live references into the overlay layer. */
internal class VastOverlayControls(
    val close: View,
    val countdown: View,
    val skip: View,
    val cta: View?,
    val videoTapCatcher: View,
    val endCardTapCatcher: View,
)
