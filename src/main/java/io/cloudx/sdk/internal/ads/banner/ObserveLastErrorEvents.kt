package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.first

/**
 * Suspends until a non-null error is emitted by [AdViewWrapper.lastErrorEvent]; then destroys
 * the current banner and restarts the refresh cycle.
 *
 * Recovery path performed on first non-null error:
 *   1. If the wrapper suspends refresh while displayed and inline video is active,
 *      deactivate inline video.
 *   2. Clear in-session auction dedup state.
 *   3. Tear down the current banner ([destroyCurrentBanner]).
 *   4. Re-launch [startRefreshLoop] — the first impression is launched immediately unless
 *      inline video was active.
 */
internal suspend fun AdViewManager.restartOnLastError(banner: LoadedAd<AdViewWrapper>) {
    // Skips the null values the flow may hold and reacts only to the first real error, so one
    // restart per call.
    val e = banner.wrapper.lastErrorEvent.first { it != null }
    logger.w("Post-load banner error detected: $e - restarting refresh cycle")

    // Clear any inline-video gate before the refresh loop starts again.
    val inlineWasActive = banner.wrapper.suspendsRefreshWhileDisplayed && inlineVideoActive
    // Captured before teardown, because destroying the banner may reset the state this reads.
    if (inlineWasActive) deactivateInlineVideo()

    adLoader.clearAuctionDedup()
    destroyCurrentBanner()
    // Inline video was active, so the first impression is not launched immediately.
    startRefreshLoop(loadImmediately = inlineWasActive.not())
}
