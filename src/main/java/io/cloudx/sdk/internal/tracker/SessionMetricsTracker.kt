/*
 * Counts a session's impressions per ad type and clicks per auction ID, and measures session
 * length from the uptime clock read when the tracker is built. Every public method is synchronized
 * on the instance, so updates to the counters and the first-impression flag from different threads
 * do not interleave. getMetrics copies the counts into a SessionMetrics value without resetting
 * them, so a new session needs a new instance.
 */
package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.common.service.TimeProviderService
import java.util.concurrent.TimeUnit

internal class SessionMetricsTracker(
    private val timeProvider: TimeProviderService = TimeProviderService()
) {
    /**
     * Are supposed to be reset along with SDK re-initialization.
     */
    private val sessionStartUptimeMs = timeProvider.uptimeMillis()

    /**
     * Track whether the first impression has already been recorded.
     */
    private var firstImpressionRecorded = false

    /**
     * withDefault makes getValue return 0 for keys never recorded; plain get or indexing still
     * returns null.
     */
    private val impressionCounts = mutableMapOf<AdType, Int>().withDefault { 0 }
    private val clickCountsByAuctionId = mutableMapOf<String, Int>().withDefault { 0 }

    /**
     * Returns time-to-first-impression once per tracker instance. Subsequent calls return `null`.
     */
    @Synchronized
    fun maybeRecordFirstImpression(): Long? {
        if (firstImpressionRecorded) return null
        firstImpressionRecorded = true
        // Example: a tracker built at uptime 10,000 ms that records its first impression at 12,500
        // ms returns 2,500.
        return timeProvider.uptimeMillis() - sessionStartUptimeMs
    }

    @Synchronized
    fun recordImpression(adType: AdType) {
        impressionCounts[adType] = impressionCounts.getValue(adType) + 1
    }

    @Synchronized
    fun incrementAndGetClickCount(auctionId: String): Int {
        // A new auction ID returns 1. Entries are never removed, so the map grows with each
        // distinct ID.
        return (clickCountsByAuctionId.getValue(auctionId) + 1).also {
            clickCountsByAuctionId[auctionId] = it
        }
    }

    @Synchronized
    fun getMetrics(): SessionMetrics {
        val nowUptime = timeProvider.uptimeMillis()
        // toSeconds truncates, so 5,999 ms becomes 5.0 and the duration never has a fraction.
        val durationSeconds = TimeUnit.MILLISECONDS.toSeconds(nowUptime - sessionStartUptimeMs).toFloat()

        // Get individual ad type counts
        val bannerCount = impressionCounts.getValue(AdType.AdView.Banner)
        val mrecCount = impressionCounts.getValue(AdType.AdView.MREC)
        val interstitialCount = impressionCounts.getValue(AdType.Interstitial)
        val appOpenCount = impressionCounts.getValue(AdType.AppOpen)
        val rewardedCount = impressionCounts.getValue(AdType.Rewarded)
        val nativeCount = impressionCounts.getValue(AdType.Native)

        // The total sums every key in the map, not only the six types read above.
        return SessionMetrics(
            totalImpressionCount = impressionCounts.values.sum().toFloat(),
            bannerImpressionCount = bannerCount.toFloat(),
            mrecImpressionCount = mrecCount.toFloat(),
            interstitialImpressionCount = interstitialCount.toFloat(),
            appOpenImpressionCount = appOpenCount.toFloat(),
            rewardedImpressionCount = rewardedCount.toFloat(),
            nativeImpressionCount = nativeCount.toFloat(),
            durationSeconds = durationSeconds
        )
    }
}
