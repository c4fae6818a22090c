package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.time.TimeSource

/**
 * Never returns normally; it ends only when the calling scope's job is cancelled.
 */
internal suspend fun CoroutineScope.runBannerRefreshLoop(loadImmediately: Boolean, adViewManager: AdViewManager) {

    if (!loadImmediately) {
        adViewManager.logger.d("Banner refresh scheduled in ${adViewManager.refreshSeconds}s")
        // When false, the first load waits one full refresh interval.
        adViewManager.bannerRefreshTimer.awaitTimeout(adViewManager.refreshDelayMillis)
    }

    // Loops until the job is cancelled.
    while (true) {

        // Check if job is still alive, i.e. not being cancelled by parent/scope
        ensureActive()

        // Load banner and measure time taken
        val start = TimeSource.Monotonic.markNow()
        // Suspends until the load finishes, so the measured duration covers the whole load and the
        // next wait starts only after it.
        adViewManager.loadBanner()
        val duration = start.elapsedNow()

        // Reports load time only, not the wait between refreshes.
        adViewManager.metricsTelemetryTracker.track(TelemetryMetric.BannerRefresh(duration.inWholeMilliseconds))

        adViewManager.logger.d("Banner refresh scheduled in ${adViewManager.refreshSeconds}s")
        adViewManager.bannerRefreshTimer.awaitTimeout(adViewManager.refreshDelayMillis)
    }

}
