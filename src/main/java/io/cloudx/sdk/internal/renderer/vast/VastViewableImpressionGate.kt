package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Decides when a video ad is "viewable". Two signals: time the video spends actually advancing
 * while [onVisibilityChanged] reports it on-screen (guards against hidden-but-playing), and
 * [onCompletedWhileVisible], which counts the final stretch up to the end of the media.
 */
internal class VastViewableImpressionGate(
    private val dwell: Duration = 2.seconds,
) {

    /**
     * Replay of 1 lets a collector that subscribes after qualification still receive the single
     * emission.
     */
    private val _qualified = MutableSharedFlow<Unit>(replay = 1)
    val qualified: SharedFlow<Unit> = _qualified.asSharedFlow()

    private var visible = false
    private var fired = false
    private var lastPositionMs: Long? = null
    private var accumulatedMs = 0L

    fun onVisibilityChanged(visibleEnough: Boolean) {
        // Any real change of visibility restarts the dwell, so on-screen time must be continuous.
        if (visibleEnough == visible) return
        visible = visibleEnough
        lastPositionMs = null
        accumulatedMs = 0L
    }

    fun onPlaybackProgress(position: Duration) {
        // Dropping the last position means the first tick after becoming visible only sets a
        // baseline.
        if (fired || !visible) {
            lastPositionMs = null
            return
        }

        val posMs = position.inWholeMilliseconds
        lastPositionMs?.let { last ->
            val delta = posMs - last
            // Only count real, forward progress — excludes seek/loop and stalls.
            if (delta in 1..MAX_PROGRESS_STEP_MS) {
                accumulatedMs += delta
                // With ticks every 250ms, a 2s dwell fires after eight counted steps.
                if (accumulatedMs >= dwell.inWholeMilliseconds) {
                    fire()
                }
            }
        }
        lastPositionMs = posMs
    }

    /**
     * On completion while on-screen, adds the last stretch up to the media end and fires if the
     * dwell (capped at the media duration) is reached.
     */
    fun onCompletedWhileVisible(mediaDuration: Duration) {
        if (!visible || fired) return
        val target =
            if (mediaDuration.isPositive()) minOf(dwell.inWholeMilliseconds, mediaDuration.inWholeMilliseconds)
            else dwell.inWholeMilliseconds
        // Without a prior tick there is no known position, so completion cannot count a tail and
        // does not fire.
        val tail = lastPositionMs?.let { last ->
            if (mediaDuration.isPositive()) (mediaDuration.inWholeMilliseconds - last).takeIf { it in 1..MAX_PROGRESS_STEP_MS } ?: 0L
            else MAX_PROGRESS_STEP_MS
        } ?: return
        if (accumulatedMs + tail >= target) fire()
    }

    private fun fire() {
        if (fired) return
        fired = true
        // tryEmit cannot fail here because replay keeps a buffer slot.
        _qualified.tryEmit(Unit)
    }

    private companion object {
        /** A real playback tick is at most this big; excludes seeks, loops, stalls and jumps. */
        const val MAX_PROGRESS_STEP_MS = 1_000L
    }
}
