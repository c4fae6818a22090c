package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.delay
import kotlin.time.Duration

/**
 * Reveals the escape hatch after [timeout], unless the video has already
 * completed by then.
 */
internal suspend fun VastFullscreenAd.scheduleEscapeHatch(timeout: Duration) {
    // Suspends for the whole timeout; cancelling the calling coroutine skips the reveal.
    delay(timeout)
    // Checked only once, after the delay, so completion before then suppresses the hatch.
    if (!videoCompleted) {
        uiState.value = uiState.value.copy(escapeHatch = true)
    }
}
