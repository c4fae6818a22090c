package io.cloudx.sdk.internal.renderer

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Fullscreen free-function helpers. */
internal val DEFAULT_CLOSE_BUTTON_DELAY = 5.seconds

/** The close-button grace period; a null or non-positive [playerConfigCloseDelay] resolves to [DEFAULT_CLOSE_BUTTON_DELAY]. */
internal fun resolveCloseButtonDelay(playerConfigCloseDelay: Duration?): Duration =
    playerConfigCloseDelay?.takeIf { it.isPositive() } ?: DEFAULT_CLOSE_BUTTON_DELAY
