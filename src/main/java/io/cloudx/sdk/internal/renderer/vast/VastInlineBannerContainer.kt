/*
 * Groups an inline VAST banner's root view, tap overlay and mute control.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.view.View

internal data class VastInlineBannerContainer(
    val view: View,
    val tapOverlay: View,
    val muteControl: MuteControlView,
)
