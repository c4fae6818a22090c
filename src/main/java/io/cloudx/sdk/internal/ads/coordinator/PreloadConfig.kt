package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.config.Config

/**
 * Subset of [Config] flags needed to evaluate preloading for an ad unit.
 */
internal data class PreloadConfig(
    /** Global master switch (`AdCache.preloadEnabled`). */
    val globalEnabled: Boolean,
    /** Per-ad-unit override (`AdUnit.preloadEnabled`). */
    val adUnitEnabled: Boolean,
    /** Minimum commit rate, in percent. */
    val commitRateFloorPct: Int,
    /** Whether caching is enabled for this ad unit. */
    val cacheEnabled: Boolean,
    /** Fill TTL in milliseconds. */
    val fillTtlMs: Long,
    /**
     * True if the publisher has supplied at least one targeting extra.
     */
    val hasPublisherTargeting: () -> Boolean = { false },
) {
    // The targeting check stays a lambda, so each call to hasPublisherTargeting re-reads the
    // extras rather than freezing them at build time. With the default provider, the map is empty
    // and the result is always false. Every other field is copied once from the given snapshot, so
    // later config changes need a new instance.
    companion object {
        /**
         * Read flags from the current [Config] snapshot.
         *
         * @param publisherExtrasProvider returns the publisher's targeting extras;
         *   used to populate [hasPublisherTargeting].
         */
        fun from(
            adCacheConfig: Config.AdCacheConfig,
            adUnit: Config.AdUnit,
            cacheEnabled: Boolean,
            fillTtlMs: Long,
            publisherExtrasProvider: () -> Map<String, Any> = { emptyMap() },
        ): PreloadConfig = PreloadConfig(
            globalEnabled = adCacheConfig.preloadEnabled,
            adUnitEnabled = adUnit.preloadEnabled,
            commitRateFloorPct = adCacheConfig.preloadCommitRateFloorPct,
            cacheEnabled = cacheEnabled,
            fillTtlMs = fillTtlMs,
            hasPublisherTargeting = { publisherExtrasProvider().isNotEmpty() },
        )
    }
}
