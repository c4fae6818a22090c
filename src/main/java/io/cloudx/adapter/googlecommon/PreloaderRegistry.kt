package io.cloudx.adapter.googlecommon

import io.cloudx.sdk.CloudXLogger

/**
 * Runs the Google preloaders of the fullscreen placements: one preload per ad unit, started
 * through the [PreloaderFacade] of the placement's format. Fullscreen adapters check and poll it
 * at load and show time.
 */
public class PreloaderRegistry(
    private val facades: Map<PlacementFormat, PreloaderFacade>,
    private val logger: CloudXLogger,
) {
    // Keyed by ad unit id (which is also the preload id); only started preloads are kept.
    private val started = mutableMapOf<String, PreloaderFacade>()

    /**
     * These callbacks only log. Availability is read from the facade at load and show time.
     */
    private val events = object : PreloadEvents {
        override fun onAdPreloaded(preloadId: String) {
            logger.d("[$preloadId] Preloaded ad available")
        }

        override fun onAdFailedToPreload(preloadId: String, message: String) {
            logger.w("[$preloadId] Preload failed: $message")
        }

        override fun onAdsExhausted(preloadId: String) {
            logger.d("[$preloadId] Preload buffer exhausted")
        }
    }

    /**
     * Starts a preload for every placement whose format has a facade; other placements are
     * skipped. An ad unit already started keeps its first preload.
     */
    @Synchronized
    public fun startAll(placements: List<PlacementConfig>) {
        placements.forEach { cfg ->
            val facade = facades[cfg.format] ?: return@forEach
            // Checked before start, so a second placement with the same ad unit id never starts
            // another preload, even if its format differs.
            if (started.containsKey(cfg.adUnitId)) return@forEach
            // A throwing start counts as not started. Since nothing is recorded, a later startAll
            // tries that ad unit again.
            val ok = runCatching {
                facade.start(PreloadConfig(adUnitId = cfg.adUnitId, type = cfg.type), events)
            }.getOrElse { t ->
                logger.e("[${cfg.adUnitId}] Preloader start threw", t)
                false
            }
            if (ok) {
                started[cfg.adUnitId] = facade
                logger.d("[${cfg.adUnitId}] Preloader started (${cfg.format})")
            } else {
                logger.w("[${cfg.adUnitId}] Preloader did not start (${cfg.format})")
            }
        }
    }

    @Synchronized
    public fun hasAdUnit(adUnitId: String): Boolean = started.containsKey(adUnitId)

    /**
     * False for an ad unit that was never started.
     */
    @Synchronized
    public fun isAdAvailable(adUnitId: String): Boolean =
        started[adUnitId]?.isAdAvailable(adUnitId) ?: false

    /** Takes the next buffered ad of [adUnitId]; null for an unknown ad unit or an empty buffer. */
    @Synchronized
    public fun pollForShow(adUnitId: String): Any? = started[adUnitId]?.pollAd(adUnitId)

    /** Destroys every started preload. */
    @Synchronized
    public fun shutdown() {
        // Each destroy failure is swallowed, so one failing preload does not stop the others from
        // being destroyed.
        started.forEach { (adUnitId, facade) ->
            runCatching { facade.destroy(adUnitId) }
        }
        // Logged before clear() so the count reflects the preloads that were destroyed.
        logger.d("PreloaderRegistry shutdown (${started.size} preloads)")
        started.clear()
    }
}
