package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/** Skip offset: a time offset from the start or a media-duration percentage. */
sealed interface VastSkipOffset {
    /**
     * Offset measured from the start of playback.
     */
    data class Time(val offset: Duration) : VastSkipOffset
    data class Percent(val percent: Int) : VastSkipOffset
}
