package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/**
 * Receives the video player's events decoded by [VastBridge], on the main thread.
 */
internal interface VastBridgeHandler {
    /** The media's duration became known (`loadedmetadata` / `durationchange`). */
    fun onDurationKnown(duration: Duration)

    /** Playback started or resumed (`playing`). */
    fun onPlaying()

    /** Playback paused (`pause`). */
    fun onPause()

    /** The playhead moved (`timeupdate`); [duration] is zero when not known yet. */
    fun onTimeUpdate(position: Duration, duration: Duration)

    /** Playback reached the end (`ended`). */
    fun onEnded()

    /** Volume or mute state changed (`volumechange`); [volume] is 0.0..1.0. */
    fun onVolumeChange(volume: Double, muted: Boolean)

    /** The player stalled waiting for data (`waiting`). */
    fun onBufferingStart()

    /** Playback can continue after a stall (`canplay` after `waiting`). */
    fun onBufferingFinish()

    /** The media element failed; [code] is its `MediaError.code` when there is one. */
    fun onVideoError(code: Int?, message: String)
}
