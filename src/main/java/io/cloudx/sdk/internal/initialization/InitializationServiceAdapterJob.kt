/*
 * Starts the configured bidder adapters and connects bid-token collection to them. It does this
 * with one call to the service's adapterService.resolveAndInitialize, which receives the bidders
 * from the AppLovin init config, the telemetry trackers, the readiness registry and the test-mode
 * flag. Two callbacks are hooked into that call. When the factories are resolved, the first writes
 * the providers and a new collector into the shared BidTokenWiringSeam.
 * InitializationServiceBidTokenCoalescer reads that seam and fails with ADAPTER_NOT_INITIALIZED
 * until both values are set. The second callback passes each network's init trigger on to the
 * prefetcher.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.bid.BidTokenPrefetcher
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.BidTokenStore
import io.cloudx.sdk.internal.config.AppLovinInitializationConfig
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult

/**
 * Initializes the configured bidder adapters and wires bid-token collection to the
 * providers they expose.
 */
private class InitializationServiceAdapterJob(
    private val service: InitializationService,
    private val appContext: Context,
    private val appLovinConfig: AppLovinInitializationConfig,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val adapterReadiness: AdapterReadinessRegistry,
    private val testModeEnabled: Boolean,
    private val bidTokenSeam: BidTokenWiringSeam,
    private val config: Config,
    private val bidTokenStore: BidTokenStore,
    private val bidTokenCoalescer: BidTokenCollectionCoalescer,
    private val tokenRefiller: BidTokenRefiller,
    private val extrasTimeoutMsFor: (AdNetwork) -> Long,
    private val sessionTokenTarget: Pair<String, CloudXAdFormat>,
    private val bidTokenPrefetcher: BidTokenPrefetcher,
) {
    /**
     * The seam is rewired only when resolveAndInitialize calls onFactoriesResolved. The seam's
     * providers and the collector are built from the same adapterBidRequestExtrasProviders map, so
     * a coalescer lookup by network uses the same providers the collector was made with.
     * extrasTimeoutMsFor is passed as the collector's per-network timeout override.
     */
    suspend fun run(): CXResult<AdapterFactories> = service.adapterService.resolveAndInitialize(
        context = appContext,
        bidders = appLovinConfig.bidders,
        metricsTelemetryTracker = metricsTelemetryTracker,
        eventTelemetryTracker = eventTelemetryTracker,
        readiness = adapterReadiness,
        testMode = testModeEnabled,
        onFactoriesResolved = { factories ->
            // Wire the seam to a collector rooted at this init's providers.
            bidTokenSeam.providers = factories.adapterBidRequestExtrasProviders
            bidTokenSeam.collector = InitializationService.buildBidTokenCollector(
                config = config,
                appContext = appContext,
                adapterReadiness = adapterReadiness,
                metricsTelemetryTracker = metricsTelemetryTracker,
                bidTokenStore = bidTokenStore,
                bidTokenCoalescer = bidTokenCoalescer,
                bidTokenRefiller = tokenRefiller,
                extrasTimeoutMsOverrideFor = extrasTimeoutMsFor,
                sessionTokenTarget = sessionTokenTarget,
                factories = factories.adapterBidRequestExtrasProviders,
            )
        },
        // Lets the prefetcher react as soon as a network's init is triggered.
        onInitTriggered = bidTokenPrefetcher::onInitTriggered,
    )
}
