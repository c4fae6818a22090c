package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Fallback skip floor used when no skip offset resolves. */
internal val DEFAULT_VIDEO_SKIP_FLOOR: Duration = 5.seconds

/** Skip offset from [resolveRewardedSkipOffset], or [DEFAULT_VIDEO_SKIP_FLOOR] when none resolves. */
internal fun resolveSkipFloor(
    playerSkipDelay: Duration,
    skipOffset: VastSkipOffset?,
    duration: Duration,
): Duration = resolveRewardedSkipOffset(playerSkipDelay, skipOffset, duration)
    ?: DEFAULT_VIDEO_SKIP_FLOOR

/**
 * Resolves the skip offset: [playerSkipDelay] when positive, otherwise the
 * creative's [skipOffset] (an absolute time, or a percentage of a positive
 * [duration]). Returns null when nothing resolves.
 */
fun resolveRewardedSkipOffset(
    playerSkipDelay: Duration,
    skipOffset: VastSkipOffset?,
    duration: Duration,
): Duration? {
    // Zero or negative player delays are ignored so the creative's offset applies.
    val fromPlayerHint = playerSkipDelay.takeIf { it.isPositive() }
    if (fromPlayerHint != null) return fromPlayerHint
    return when (skipOffset) {
        is VastSkipOffset.Time -> skipOffset.offset
        is VastSkipOffset.Percent -> if (duration.isPositive()) {
            // Example: 25% of a 20s duration gives a 5s offset; percentages outside 0–100 are not
            // clamped.
            duration * (skipOffset.percent.toDouble() / 100.0)
        } else null
        // A percent offset with zero or negative duration also resolves to null, which
        // resolveSkipFloor turns into the 5s floor.
        null -> null
    }
}
