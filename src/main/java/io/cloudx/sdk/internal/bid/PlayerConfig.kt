package io.cloudx.sdk.internal.bid

import kotlin.time.Duration

/**
 * Video player settings; clickableVideo alone has a default (false), so every other field must be
 * passed explicitly, even nullable ones.
 */
internal data class PlayerConfig(
    /**
     * Time-delay when the "X" close button is shown.
     * */
    val closeDelay: Duration,
    /**
     * Time-delay when the "Skip" button is shown.
     * */
    val skipDelay: Duration,
    /**
     * Flag indicating if the video is muted by default.
     * */
    val mutedByDefault: Boolean?,
    /**
     * Flag indicating if the video is clickable.
     * */
    val clickableVideo: Boolean = false,
    /**
     * CTA button text.
     * */
    val ctaText: String?,
    /**
     * Orientation.
     * */
    val orientation: String?,
    /**
     * Double End-Card configuration.
     * */
    val decConfig: DoubleEndCardConfig?,
)
