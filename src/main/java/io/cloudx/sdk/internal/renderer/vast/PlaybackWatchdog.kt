/*
 * Waits out the timeout, then treats a banner that is neither destroyed nor terminal as stalled:
 * it tracks a render failure, fires the display-error beacon, reports the failure and destroys the
 * banner.
 */
package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

import kotlinx.coroutines.delay

internal class PlaybackWatchdog(
    private val timeout: Duration,
    private val banner: VastBidBanner,
) {
    suspend operator fun invoke() {
        delay(timeout)
        if (!banner.destroyed && !banner.playbackTerminal) {
            banner.rendererTelemetry.track("renderer_render_failed", "post_load_failure", "io.cloudx.vast.media")
            banner.fireDisplayErrorBeacon()
            banner.failAfterLoad("Inline VAST playback stalled.")
            banner.destroy()
        }
    }
}
