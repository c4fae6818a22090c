package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/** Fullscreen free-function helpers. */
internal val DEFAULT_CLOSE_BUTTON_DELAY = 5.seconds

/** The close-button grace period; a null or non-positive [playerConfigCloseDelay] resolves to [DEFAULT_CLOSE_BUTTON_DELAY]. */
internal fun resolveCloseButtonDelay(playerConfigCloseDelay: Duration?): Duration =
    playerConfigCloseDelay?.takeIf { it.isPositive() } ?: DEFAULT_CLOSE_BUTTON_DELAY

/**
 * Shared load/show bookkeeping of the renderer's fullscreen bid adapters.
 *
 * Tracks whether [fullscreenAd] is loaded and for how long it stays showable ([ttl], counted from
 * the load), and whether a terminal callback (loaded, error, hidden) reached the adapter listener;
 * an adapter destroyed before any terminal callback is reported under [leakedAdsKey].
 */
internal class FullscreenBidAdapterDelegate(
    private val rendererTelemetry: RendererTelemetry,
    private val fullscreenAd: FullscreenAd,
    private val leakedAdsKey: String,
    private val ttl: Duration = FULLSCREEN_AD_TTL,
    private val timeProviderService: TimeProviderService = TimeProviderService(),
) {
    @Volatile
    private var terminalDelivered = false

    /** Uptime of the successful load, or null while no load has succeeded. */
    @Volatile
    private var loadedAtMs: Long? = null

    @Volatile
    private var destroyed = false

    fun load() {
        fullscreenAd.load()
    }

    /**
     * Starts the presentation when the ad is ready; otherwise returns the reason it can't be shown
     * and starts nothing.
     */
    fun show(): CloudXErrorCode? {
        if (destroyed || loadedAtMs == null) return CloudXErrorCode.ADAPTER_AD_NOT_READY
        if (isExpired()) {
            rendererTelemetry.track(FULLSCREEN_AD_EXPIRED_METRIC)
            loadedAtMs = null
            return CloudXErrorCode.ADAPTER_AD_EXPIRED
        }
        fullscreenAd.show()
        return null
    }

    /** True while the ad is loaded, not destroyed and within its [ttl]. */
    fun isAdReady(): Boolean = !destroyed && loadedAtMs != null && !isExpired()

    fun markAdLoaded() {
        loadedAtMs = timeProviderService.uptimeMillis()
    }

    fun clearAdLoaded() {
        loadedAtMs = null
    }

    fun markTerminalDelivered() {
        terminalDelivered = true
    }

    fun destroy() {
        if (destroyed) return
        destroyed = true
        if (!terminalDelivered) rendererTelemetry.track(leakedAdsKey)
        loadedAtMs = null
        fullscreenAd.destroy()
    }

    private fun isExpired(): Boolean {
        val loadedAt = loadedAtMs ?: return false
        return timeProviderService.uptimeMillis() - loadedAt >= ttl.inWholeMilliseconds
    }

    companion object {
        /** How long a loaded fullscreen ad may wait before it is shown. */
        val FULLSCREEN_AD_TTL: Duration = 30.minutes

        private const val FULLSCREEN_AD_EXPIRED_METRIC = "fullscreen_ad_expired"
    }
}
