package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/**
 * The linear playback timeline of a VAST session, derived from the player's time updates.
 *
 * Feeds:
 *  - gap-tolerant quartile crossings (`firstQuartile` 25% / `midpoint` 50% / `thirdQuartile` 75%) —
 *    each fires once, **in ascending order** even if one update skips ahead past several;
 *  - the monotonic [position] the `[CONTENTPLAYHEAD]` macro resolves against.
 */
internal class VastPlayheadTracker(
    private val onQuartile: (VastTrackingEvent) -> Unit,
) {
    /** The furthest linear media position reached, for VAST macros (e.g. the `[CONTENTPLAYHEAD]`). */
    var position: Duration = Duration.ZERO
        private set

    /**
     * Never decreases, so each quartile fires at most once even after a seek back.
     */
    private var nextQuartileIndex = 0

    fun onTimeUpdate(position: Duration, duration: Duration) {
        // The position only ever grows, and non-positive reports never move it.
        if (position.isPositive()) this.position = maxOf(this.position, position)
        // Without a positive duration no fraction exists, so quartiles wait for a later update.
        if (!duration.isPositive()) return
        val fraction = position / duration
        // The loop fires every threshold passed in one update, e.g. a jump from 10% to 80% fires
        // first quartile, midpoint and third quartile in that order.
        while (nextQuartileIndex < QUARTILES.size && fraction >= QUARTILES[nextQuartileIndex].threshold) {
            onQuartile(QUARTILES[nextQuartileIndex].event)
            nextQuartileIndex++
        }
    }

    private data class Quartile(val threshold: Double, val event: VastTrackingEvent)

    private companion object {
        /** Ascending by threshold — `onTimeUpdate` walks this front-to-back, so order is structural. */
        val QUARTILES = listOf(
            Quartile(0.25, VastTrackingEvent.FIRST_QUARTILE),
            Quartile(0.50, VastTrackingEvent.MIDPOINT),
            Quartile(0.75, VastTrackingEvent.THIRD_QUARTILE),
        )
    }
}
