package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Stuck-render watchdog for the fullscreen MRAID renderer.
 *
 * Each milestone of the renderer (page load, `ready`, `show()`, impression, close) gets its
 * own timer. If the expected next milestone doesn't arrive before its timer elapses, the
 * watchdog reports a telemetry metric naming the stuck milestone.
 *
 * [destroyed] is `@Volatile` and checked after the delay, so a watchdog whose delay has
 * already elapsed doesn't report once [destroy] has run.
 *
 * @param scope             scope the watchdog coroutines run in
 * @param closeButtonDelay  delay before the close button appears; clamped at zero and added
 *                          to [STUCK_CLOSE_TIMEOUT] for the close watchdog
 * @param rendererTelemetry receives one metric per watchdog that fires
 */
internal class MraidFullscreenWatchdog(
    private val scope: CoroutineScope,
    private val closeButtonDelay: Duration,
    private val rendererTelemetry: RendererTelemetry
) {
    /**
     * Written by destroy() and read inside the watchdog coroutines, which may run on other
     * threads, so the write must be visible without a lock.
     */
    @Volatile
    private var destroyed = false

    /**
     * Set once the page load fails. Keeps [onMraidReady] from arming the stuck-`ready`
     * watchdog for a creative that already failed.
     */
    private var loadFailed = false

    /**
     * Each slot holds only the latest job; re-arming overwrites the reference without cancelling
     * the earlier job, so that earlier timer can still fire.
     */
    private var stuckLoadJob: Job? = null
    private var stuckReadyJob: Job? = null
    private var stuckImpressionJob: Job? = null
    private var stuckCloseJob: Job? = null

    /**
     * Arms the stuck-load watchdog, reported if the page load doesn't complete within
     * [STUCK_LOAD_TIMEOUT].
     */
    fun onLoadStarted() {
        stuckLoadJob = armStuckWatchdog(STUCK_LOAD_TIMEOUT, "renderer_stuck_load")
    }

    /**
     * Marks the load as failed and cancels the stuck-load and stuck-`ready` watchdogs.
     */
    fun onLoadFailed() {
        // Set before cancelling so a later onMraidReady sees it and returns without arming a fresh
        // stuck-ready job.
        loadFailed = true
        stuckLoadJob?.cancel()
        stuckReadyJob?.cancel()
    }

    /**
     * Cancels the stuck-load watchdog and, unless `show()` was already called or the load
     * failed, arms the stuck-`ready` watchdog that waits for `show()`.
     */
    fun onMraidReady(showCalled: Boolean) {
        stuckLoadJob?.cancel() // the creative reported ready, so loading is done
        // If show() already arrived, the ready watchdog would be waiting for an event that is
        // already past, so it is never armed.
        if (showCalled || loadFailed) return
        stuckReadyJob = armStuckWatchdog(STUCK_READY_TIMEOUT, "renderer_stuck_ready")
    }

    /**
     * `show()` arrived: cancels the stuck-`ready` watchdog.
     */
    fun onShowCalled() {
        stuckReadyJob?.cancel()
    }

    /**
     * The ad became visible. Arms the impression watchdog if no impression has fired yet,
     * and always arms the close watchdog.
     */
    fun onAdVisible(impressionFired: Boolean) {
        // Skipping the impression timer when the impression already fired avoids reporting a stuck
        // impression that never was.
        if (!impressionFired) {
            stuckImpressionJob = armStuckWatchdog(STUCK_IMPRESSION_TIMEOUT, "renderer_stuck_impression")
        }
        // The close watchdog waits out the close-button delay before its own timeout.
        stuckCloseJob =
            armStuckWatchdog(closeButtonDelay.coerceAtLeast(Duration.ZERO) + STUCK_CLOSE_TIMEOUT, "renderer_stuck_close")
    }

    /**
     * The impression fired: cancels the impression watchdog. The close watchdog keeps running.
     */
    fun onImpression() {
        stuckImpressionJob?.cancel()
    }

    /**
     * Presentation has ended: cancels the impression and close watchdogs.
     */
    fun onPresentationEnded() {
        stuckImpressionJob?.cancel()
        stuckCloseJob?.cancel()
    }

    /**
     * Cancels every pending watchdog. [destroyed] is set first so a watchdog that is already
     * past its `delay()` doesn't report.
     */
    fun destroy() {
        // Set before the cancels: a coroutine already resumed from delay() cannot be stopped by
        // cancel(), so this flag is what keeps it from reporting.
        destroyed = true
        stuckLoadJob?.cancel()
        stuckReadyJob?.cancel()
        stuckImpressionJob?.cancel()
        stuckCloseJob?.cancel()
    }

    /**
     * Waits [timeout] on [scope], then reports [metricName] unless [destroy] has been called
     * in the meantime.
     */
    private fun armStuckWatchdog(timeout: Duration, metricName: String): Job =
        scope.launch {
            // delay() is cancellable, so cancel() on a job still waiting here ends it without
            // reaching track().
            delay(timeout)
            if (destroyed) return@launch
            rendererTelemetry.track(metricName)
        }

    /**
     * With a 5-second close-button delay the close watchdog fires after 5 + 30 = 35 seconds; a
     * negative delay counts as 0, giving 30 seconds.
     */
    private companion object {
        val STUCK_LOAD_TIMEOUT = 30.seconds
        val STUCK_READY_TIMEOUT = 60.seconds
        val STUCK_IMPRESSION_TIMEOUT = 12.seconds
        val STUCK_CLOSE_TIMEOUT = 30.seconds
    }
}
