/*
 * Immutable data model of the SDK's configuration: account identity, endpoint URLs, per-network
 * bidder settings, ad unit definitions, mediators, metrics, telemetry, caching and token options.
 * Config is the root that holds everything else, and the nested types only describe values. Ad
 * units form a sealed hierarchy, so a `when` over AdUnit or AdView can be exhaustive. Each
 * subclass forwards the shared fields to AdUnit and adds its own, and it also decides which shared
 * fields a caller can set at all. A LoadPlan holds an ordered list of LoadGroups plus at most one
 * PostBid, and both attempt types implement MediatorAttempt so they can be handled alike.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryEventsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig

/**
 * Only accountId, accountName, configPayload, auctionEndpointUrl, bidders, adUnits and metrics are
 * required. Every endpoint URL, serverTimeMs and rawJson default to null, so readers must handle a
 * missing value. The map type allows at most one Bidder per AdNetwork. Being a data class, copy()
 * is shallow: the copy shares the same nested objects and Bundles. Equality compares adUnits
 * values by identity, because the AdUnit classes do not override equals.
 */
internal data class Config(
    val accountId: String,
    val accountName: String,
    val country: String = "",

    val configPayload: String,
    val auctionEndpointUrl: String,

    // CloudX Arbiter configuration
    val arbiterEndpointUrl: String? = null,
    val arbiterTimeoutMs: Long? = null,

    // NEFTA configuration
    val neftaInitUrl: String? = null,

    // SDK endpoint configuration
    val sdkInitEndpointUrl: String? = null,
    val sdkBidReqEndpointUrl: String? = null,
    val sdkLoadSuccessEndpointUrl: String? = null,
    val sdkLossEndpointUrl: String? = null,
    val sdkOrchestratorSelectionEndpointUrl: String? = null,

    // SDK telemetry endpoint configuration
    val sdkImpressionEndpointUrl: String? = null,
    val sdkClickEndpointUrl: String? = null,
    val sdkRewardEndpointUrl: String? = null,
    val sdkAdRevenueEndpointUrl: String? = null,
    val sdkGamAuctionResultEndpointUrl: String? = null,
    val sdkErrorEndpointUrl: String? = null,

    // SDK telemetry data configuration endpoints
    val sdkMetricsEndpointUrl: String? = null,
    val sdkCrashEndpointUrl: String? = null,
    val sdkLogEndpointUrl: String? = null,

    val bidders: Map<AdNetwork, Bidder>,
    val adUnits: Map<String, AdUnit>,
    val mediators: List<Mediator> = emptyList(),
    val metrics: MetricsConfig,

    // Device config
    val deviceConfig: DeviceConfig = DeviceConfig(),

    // Remote Logging config
    val remoteLogConfig: RemoteLogConfig? = null,

    // Telemetry config
    val telemetryMetricsConfig: TelemetryMetricsConfig = TelemetryMetricsConfig(),
    val telemetryEventsConfig: TelemetryEventsConfig = TelemetryEventsConfig(),
    val telemetryLogsConfig: TelemetryLogsConfig = TelemetryLogsConfig(),

    // Ad Caching config
    val adCacheConfig: AdCacheConfig = AdCacheConfig(),

    // Client-side token management
    val tokenPrefetchEnabled: Boolean = false,
    val tokenRefillEnabled: Boolean = false,
    val serverTimeMs: Long? = null,
    val rawJson: String? = null
) {
    // Per-network bidder settings. softInitTimeoutMs and tokenMaxAgeMs are always present.
    // probeHosts is nullable, so null and an empty list are separate states. initData is a mutable
    // Bundle, so a copy() of Bidder still points to the same instance.
    data class Bidder(
        val initData: Bundle,
        val softInitTimeoutMs: Long,
        val bidRequestExtrasTimeoutMs: Long,
        val probeHosts: List<String>? = null,
        val tokenStrategy: TokenStrategy,
        val tokenMaxAgeMs: Long
    )

    // Fields shared by every ad unit type. Unless a subclass passes them, caching, preload and
    // post-bid default to off, cacheTtlMs and maxConcurrentLoads default to 0, and loadPlan
    // defaults to null. The class is not a data class: it has no copy(), and two units with equal
    // fields are not equal.
    sealed class AdUnit(
        val id: String,
        val name: String,
        val bidResponseTimeoutMillis: Int,
        val adapterLoadTimeoutMillis: Int,
        val bidRequestMaxRetries: Int,
        val arbiterEnabled: Boolean = false,
        // Ad caching per ad unit config
        val adCacheEnabled: Boolean = false,
        val cacheTtlMs: Int = 0,
        val preloadEnabled: Boolean = false,
        val maxConcurrentLoads: Int = 0,
        // Post-bid
        val postBidEnabled: Boolean = false,
        val loadPlan: LoadPlan? = null
    ) {
        /**
         * The only type that carries a reward. showConfirmationTimeoutMillis defaults to 30_000 ms
         * (30 s) and lives here rather than in AdUnit, so reading it requires a type check. It
         * accepts every shared field, including loadPlan.
         */
        class Rewarded(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,
            val reward: CloudXReward,
            val showConfirmationTimeoutMillis: Int = 30_000,
            arbiterEnabled: Boolean = false,
            adCacheEnabled: Boolean = false,
            cacheTtlMs: Int = 0,
            preloadEnabled: Boolean = false,
            maxConcurrentLoads: Int = 0,
            postBidEnabled: Boolean = false,
            loadPlan: LoadPlan? = null
        ) : AdUnit(
            id = id,
            name = name,
            bidResponseTimeoutMillis = bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            bidRequestMaxRetries = bidRequestMaxRetries,
            arbiterEnabled = arbiterEnabled,
            adCacheEnabled = adCacheEnabled,
            cacheTtlMs = cacheTtlMs,
            preloadEnabled = preloadEnabled,
            maxConcurrentLoads = maxConcurrentLoads,
            postBidEnabled = postBidEnabled,
            loadPlan = loadPlan
        )

        /**
         * Same shape as Rewarded but without a reward, so it can also take postBidEnabled and a
         * loadPlan.
         */
        class Interstitial(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,
            val showConfirmationTimeoutMillis: Int = 30_000,
            arbiterEnabled: Boolean = false,
            adCacheEnabled: Boolean = false,
            cacheTtlMs: Int = 0,
            preloadEnabled: Boolean = false,
            maxConcurrentLoads: Int = 0,
            postBidEnabled: Boolean = false,
            loadPlan: LoadPlan? = null
        ) : AdUnit(
            id = id,
            name = name,
            bidResponseTimeoutMillis = bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            bidRequestMaxRetries = bidRequestMaxRetries,
            arbiterEnabled = arbiterEnabled,
            adCacheEnabled = adCacheEnabled,
            cacheTtlMs = cacheTtlMs,
            preloadEnabled = preloadEnabled,
            maxConcurrentLoads = maxConcurrentLoads,
            postBidEnabled = postBidEnabled,
            loadPlan = loadPlan
        )

        /**
         * Native has no postBidEnabled or loadPlan parameter, so every Native unit has
         * postBidEnabled false and loadPlan null. It also has no show confirmation timeout.
         */
        class Native(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,
            arbiterEnabled: Boolean = false,
            // Ad caching per ad unit config
            adCacheEnabled: Boolean = false,
            cacheTtlMs: Int = 0,
            preloadEnabled: Boolean = false,
            maxConcurrentLoads: Int = 0
        ) : AdUnit(
            id = id,
            name = name,
            bidResponseTimeoutMillis = bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            bidRequestMaxRetries = bidRequestMaxRetries,
            arbiterEnabled = arbiterEnabled,
            adCacheEnabled = adCacheEnabled,
            cacheTtlMs = cacheTtlMs,
            preloadEnabled = preloadEnabled,
            maxConcurrentLoads = maxConcurrentLoads
        )

        /**
         * AppOpen accepts postBidEnabled but not loadPlan. An AppOpen unit can therefore report
         * postBidEnabled true while its loadPlan stays null.
         */
        class AppOpen(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,
            val showConfirmationTimeoutMillis: Int = 30_000,
            arbiterEnabled: Boolean = false,
            adCacheEnabled: Boolean = false,
            cacheTtlMs: Int = 0,
            preloadEnabled: Boolean = false,
            maxConcurrentLoads: Int = 0,
            postBidEnabled: Boolean = false
        ) : AdUnit(
            id = id,
            name = name,
            bidResponseTimeoutMillis = bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            bidRequestMaxRetries = bidRequestMaxRetries,
            arbiterEnabled = arbiterEnabled,
            adCacheEnabled = adCacheEnabled,
            cacheTtlMs = cacheTtlMs,
            preloadEnabled = preloadEnabled,
            maxConcurrentLoads = maxConcurrentLoads,
            postBidEnabled = postBidEnabled
        )

        /**
         * Base class for Banner & MREC Ad Unit.
         */
        sealed class AdView(
            id: String,
            name: String,
            bidResponseTimeoutMillis: Int,
            adapterLoadTimeoutMillis: Int,
            bidRequestMaxRetries: Int,
            val refreshRateMillis: Int,
            val autoRefreshDisabled: Boolean,
            arbiterEnabled: Boolean,
            // Ad caching per ad unit config
            adCacheEnabled: Boolean = false,
            cacheTtlMs: Int = 0,
            preloadEnabled: Boolean = false,
            maxConcurrentLoads: Int = 0
        ) : AdUnit(
            id = id,
            name = name,
            bidResponseTimeoutMillis = bidResponseTimeoutMillis,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            bidRequestMaxRetries = bidRequestMaxRetries,
            arbiterEnabled = arbiterEnabled,
            adCacheEnabled = adCacheEnabled,
            cacheTtlMs = cacheTtlMs,
            preloadEnabled = preloadEnabled,
            maxConcurrentLoads = maxConcurrentLoads
        ) {
            // Only refreshRateMillis is required beyond the base fields, and autoRefreshDisabled
            // defaults to false. Like every AdView, Banner has no post-bid parameters, so
            // postBidEnabled is false and loadPlan is null.
            class Banner(
                id: String,
                name: String,
                bidResponseTimeoutMillis: Int,
                adapterLoadTimeoutMillis: Int,
                bidRequestMaxRetries: Int,
                refreshRateMillis: Int,
                autoRefreshDisabled: Boolean = false,
                arbiterEnabled: Boolean = false,
                // Ad caching per ad unit config
                adCacheEnabled: Boolean = false,
                cacheTtlMs: Int = 0,
                preloadEnabled: Boolean = false,
                maxConcurrentLoads: Int = 0
            ) : AdView(
                id = id,
                name = name,
                bidResponseTimeoutMillis = bidResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                refreshRateMillis = refreshRateMillis,
                autoRefreshDisabled = autoRefreshDisabled,
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads
            )

            // MREC has exactly the same fields and defaults as Banner. Only the class type tells
            // the two apart.
            class MREC(
                id: String,
                name: String,
                bidResponseTimeoutMillis: Int,
                adapterLoadTimeoutMillis: Int,
                bidRequestMaxRetries: Int,
                refreshRateMillis: Int,
                autoRefreshDisabled: Boolean = false,
                arbiterEnabled: Boolean = false,
                // Ad caching per ad unit config
                adCacheEnabled: Boolean = false,
                cacheTtlMs: Int = 0,
                preloadEnabled: Boolean = false,
                maxConcurrentLoads: Int = 0
            ) : AdView(
                id = id,
                name = name,
                bidResponseTimeoutMillis = bidResponseTimeoutMillis,
                adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
                bidRequestMaxRetries = bidRequestMaxRetries,
                refreshRateMillis = refreshRateMillis,
                autoRefreshDisabled = autoRefreshDisabled,
                arbiterEnabled = arbiterEnabled,
                adCacheEnabled = adCacheEnabled,
                cacheTtlMs = cacheTtlMs,
                preloadEnabled = preloadEnabled,
                maxConcurrentLoads = maxConcurrentLoads
            )
        }
    }

    // Mediator-level init settings. Unlike Bidder's required softInitTimeoutMs, hardInitTimeoutMs
    // is nullable, so callers must handle a missing timeout.
    data class Mediator(
        val mediatorName: String,
        val initData: Bundle,
        val hardInitTimeoutMs: Long? = null,
    )

    // Common read-only view of one mediator attempt. It lets group members and the post-bid step
    // go through the same code.
    interface MediatorAttempt {
        val mediatorName: String
        val mediatorDisplayName: String
        /**
         * A Bundle is mutable, and the data classes below keep a reference to it rather than a
         * copy.
         */
        val mediatorExtras: Bundle
        /**
         * Nullable in both implementations and null by default, so a missing per-attempt timeout
         * must be handled by the caller.
         */
        val timeoutMs: Long?
    }

    // One mediator inside a LoadGroup. It has the same fields as PostBid, but as a different data
    // class it never equals a PostBid with identical values.
    data class LoadGroupMediator(
        override val mediatorName: String,
        override val mediatorDisplayName: String,
        override val mediatorExtras: Bundle,
        override val timeoutMs: Long? = null
    ) : MediatorAttempt

    // A List keeps the mediators in the order supplied, and an empty list is allowed.
    data class LoadGroup(
        val mediators: List<LoadGroupMediator>
    )

    // The single optional attempt that a LoadPlan keeps apart from its groups.
    data class PostBid(
        override val mediatorName: String,
        override val mediatorDisplayName: String,
        override val mediatorExtras: Bundle,
        override val timeoutMs: Long? = null
    ) : MediatorAttempt

    // groups keeps list order, and postBid is either one attempt or null. Only Rewarded and
    // Interstitial ad units accept a LoadPlan.
    data class LoadPlan(
        val groups: List<LoadGroup>,
        val postBid: PostBid? = null
    )

    // Device-level flags. Every toggle defaults to off except inlineVideoMuteEnabled, which
    // defaults to true. test is an Int (default 0) rather than a Boolean, and
    // maxConcurrentLoadsPerAdUnit defaults to 0.
    data class DeviceConfig(
        val test: Int = 0,
        val debug: Boolean = false,
        // Cached Init Response feature
        val cachedInitEnabled: Boolean = false,
        // Optimistic Loading feature
        val optimisticLoadingEnabled: Boolean = false,
        val maxConcurrentLoadsPerAdUnit: Int = 0,
        val omidInlineVideoEnabled: Boolean = false,
        val inlineVideoMuteEnabled: Boolean = true
    )

    // Defaults are sendIntervalSeconds 60, maxQueueSize 300 and sampleRate 1.0. Each feature
    // toggle is a nullable Boolean, so null is a third state distinct from false, and readers must
    // decide how to treat it.
    data class MetricsConfig(
        val sendIntervalSeconds: Long = 60,
        val maxQueueSize: Int = 300,
        val sampleRate: Double = 1.0,
        // Feature-specific toggles
        val sdkApiCallsEnabled: Boolean? = null,
        val networkCallsEnabled: Boolean? = null,
        val networkCallsBidReqEnabled: Boolean? = null,
        val networkCallsInitSdkReqEnabled: Boolean? = null,
        val networkCallsAdapterInitEnabled: Boolean? = null,
        val networkCallsAdapterLoadEnabled: Boolean? = null,
        val networkCallsAdapterErrorEnabled: Boolean? = null,
        val networkCallsTimeToFirstAdEnabled: Boolean? = null,
        val networkCallsBidTokenEnabled: Boolean? = null
    )

    // Global caching settings, all off by default, with preloadCommitRateFloorPct at 0. Each
    // AdUnit also has its own adCacheEnabled and preloadEnabled flags, so the two levels are
    // stored separately.
    data class AdCacheConfig(
        val enabled: Boolean = false,
        val preloadEnabled: Boolean = false,
        val preloadCommitRateFloorPct: Int = 0
    )
}
