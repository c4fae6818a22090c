/*
 * Builds the interstitial ad object for a configured ad unit and wires up the loaders behind it.
 * Each manager gets its own auction coordinator and CloudX loader. When the ad unit has a load
 * plan, that loader is wrapped in an orchestrator that also tries mediator entries. A preload
 * loader is registered for the same ad unit on the shared coordinator registry; each of its runs
 * builds a fresh coordinator and loader. For every winning bid, the loader wraps an adapter that
 * is created only when the wrapper asks for it. The adapter comes from the renderer for CloudX
 * bids and from the network's own adapter factory otherwise.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.resolveFillTtl
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.coordinator.PreloadLoader
import io.cloudx.sdk.internal.ads.coordinator.PreloadOutcome
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.MediatorFullscreenWrapperFactory
import io.cloudx.sdk.internal.mediator.MediatorReadinessRegistry
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult

/**
 * Holds the shared SDK services and passes them into every coordinator, loader, tracker and
 * adapter it builds, so one instance can create managers for many interstitial ad units.
 */
internal class InterstitialManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: io.cloudx.sdk.internal.bid.BidSignalsProvider,
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    mediatorReadiness: MediatorReadinessRegistry = MediatorReadinessRegistry(),
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val neftaService: CXNeftaService? = null,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {

    /**
     * Every factory, bid client and adapter built here receives this application context rather
     * than the caller's context.
     */
    private val appContext = context.applicationContext

    /**
     * Created once per factory instance, so every manager this factory creates shares the same
     * mediator wrapper factory and readiness registry.
     */
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(
        context = appContext,
        factories = mediatorFactories,
        readiness = mediatorReadiness,
    )

    /**
     * Returns a manager whose loader, cache switch and fill TTL are fixed at creation; it also
     * registers the preload loader for the ad unit id as a side effect, before returning.
     */
    fun createInterstitialManager(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): CloudXInterstitialAd {
        // Built first on every call, so each manager owns its own auction coordinator and bid
        // client; the orchestrator below reuses this same loader instead of building another.
        val cxAdLoader = createCXAdLoader(adUnit, pubBidRequestExtrasProvider)

        // When the ad unit declares a load plan, wrap [cxAdLoader] in an [OrchestratorAdLoader] that
        // also tries the plan's mediator entries; without a load plan the CloudX loader is used directly.
        val adLoader: io.cloudx.sdk.internal.ads.AdLoader<InterstitialWrapper> = adUnit.loadPlan?.let { plan ->
            OrchestratorAdLoader(
                adUnitId = adUnit.id,
                adUnitName = adUnit.name,
                adType = AdType.Interstitial,
                loadPlan = plan,
                cxAdLoader = cxAdLoader,
                createMediatorWrapper = { entry, tracker ->
                    mediatorWrapperFactory.createInterstitial(adUnit.id, entry, tracker)
                },
                createMediatorAdLifecycleTracker = ::createMediatorAdLifecycleTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                timeProvider = timeProvider,
            )
        } ?: cxAdLoader

        // The ad unit always gets a cache-wrapped [InterstitialManager]; [adCacheEnabled] switches the
        // cache on or off. The fill TTL comes from the ad unit's cacheTtlMs via [resolveFillTtl], with a
        // 240_000 ms fallback. Also registers the ad unit's preload loader on [AdUnitCoordinators].
        val adCacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled
        // The resolved TTL is passed both to the preload config and to the manager, so fills from
        // either path are built from the same value.
        val effectiveFillTtlMs =
            resolveFillTtl(adUnit.cacheTtlMs, Long.MAX_VALUE, 240_000L)
        // Preload settings are derived from the global cache config plus this ad unit, and the
        // combined cache flag is passed in. Example: global cache on but the ad unit's flag off
        // gives false here.
        val preloadConfig = PreloadConfig.from(config.adCacheConfig, adUnit, adCacheEnabled, effectiveFillTtlMs, pubBidRequestExtrasProvider)
        registerPreloadLoader(adUnit, AdType.Interstitial, preloadConfig)
        // The cache provider lambda captures a value computed once above, so later config changes
        // do not switch caching for an existing manager.
        return InterstitialManager(
            adUnitId = adUnit.id,
            cxAdLoader = adLoader,
            adShowConfirmationTimeoutMillis = adUnit.showConfirmationTimeoutMillis,
            cacheEnabledProvider = { adCacheEnabled },
            fillTtlMs = effectiveFillTtlMs,
            notifier = BroadcastFillSourceNotifier(appContext),
            maxConcurrentLoads = resolveMaxConcurrentLoads(config, adUnit),
            preloadConfig = preloadConfig,
        )
    }

    /**
     * Builds the [MediatorAdLifecycleTracker] for a mediator attempt, bound to the orchestrator's
     * attempt context.
     */
    private fun createMediatorAdLifecycleTracker(
        attemptContext: TelemetryAuctionContext,
    ): MediatorAdLifecycleTracker = MediatorAdLifecycleTracker(
        attemptContext = attemptContext,
        adType = AdType.Interstitial,
        sessionMetricsTracker = sessionMetricsTracker,
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
    )

    /**
     * Builds the CloudX ad loader for this ad unit on a fresh [AuctionCoordinator].
     */
    private fun createCXAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): CXAdLoader<InterstitialWrapper> {
        // The coordinator is built only for this loader and is not shared with the preload path,
        // which builds its own.
        val coordinator = buildAuctionCoordinator(adUnit, AdType.Interstitial, pubBidRequestExtrasProvider)
        return buildAdLoader(adUnit, AdType.Interstitial, coordinator)
    }

    /**
     * Builds a new [AuctionCoordinator] for this ad unit, with its own [BidApi].
     */
    private fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AuctionCoordinator {
        // Timeout and retry count come from the ad unit, and the timeout is widened to Long. A new
        // override loader is also created for each coordinator.
        val bidApi = BidApi(
            context = appContext,
            endpointUrl = config.auctionEndpointUrl,
            timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
            maxRetries = adUnit.bidRequestMaxRetries,
            eventTelemetryTracker = eventTelemetryTracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(appContext),
        )

        // The arbiter flag is read from the config once, when the coordinator is built; the
        // publisher extras provider is kept as a function, so its value is taken by the
        // coordinator when it calls it.
        return AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            arbiterEnabled = isArbiterEnabledFor(config, adUnit),
            bidApi = bidApi,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
        )
    }

    /**
     * Builds a [CXAdLoader] that turns each winning bid into an [InterstitialAdapterWrapper] whose
     * adapter is created lazily via [createAdapter].
     */
    private fun buildAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<InterstitialWrapper> {
        // The createAdapter lambda runs once per winning bid. It builds the ad model, a lifecycle
        // tracker bound to that bid's context, and a wrapper. The wrapper is marked transferable
        // only when the bid's network is CloudX. The trailing lambda defers building the real
        // adapter until the wrapper supplies its listener.
        return CXAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            createAdapter = { bidContext ->
                val cxAd = bidContext.toCloudXAd(CloudXAdFormat.INTERSTITIAL)
                val adLifecycleTracker = AdLifecycleTracker(
                    trackingContext = bidContext.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    realizedPriceFeed = realizedPriceFeed,
                )
                val adWrapper = InterstitialAdapterWrapper(
                    ad = cxAd,
                    adLifecycleTracker = adLifecycleTracker,
                    bidPayload = bidContext.bidPayload,
                    transferable = bidContext.bid.adNetwork == io.cloudx.sdk.internal.AdNetwork.CloudX,
                ) { listener -> createAdapter(bidContext, adUnit.name, listener) }
                LoadedAd(wrapper = adWrapper, ad = cxAd)
            },
            postBidEnabled = isPostBidEnabledFor(config, adUnit),
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        )
    }

    /**
     * Registers a [PreloadLoader] on the ad unit's coordinator in [AdUnitCoordinators]. Each preload
     * runs a fresh auction without publisher extras and reports the loaded fill, or
     * [PreloadOutcome.Failed] when the load fails or has no auction telemetry.
     */
    private fun registerPreloadLoader(
        adUnit: Config.AdUnit.Interstitial,
        adType: AdType,
        preloadConfig: PreloadConfig,
    ) {
        // The anonymous loader captures adUnit, adType and preloadConfig, so every preload for
        // this ad unit id uses the settings from the manager creation that registered it.
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(
            object : PreloadLoader {
                override suspend fun load(): PreloadOutcome {
                    // Passes an empty extras provider, so preload bid requests never include
                    // publisher extras, unlike the manager's own loader.
                    val coordinator = buildAuctionCoordinator(adUnit, adType, { emptyMap() })
                    val adLoader = buildAdLoader(adUnit, adType, coordinator)
                    // Both branches map to an outcome: a load failure becomes Failed, and a
                    // success becomes Loaded only when auction telemetry is present.
                    return when (val result = adLoader.load()) {
                        is CXResult.Success -> {
                            val loadedAd = result.value
                            // A successful load with no telemetry, or with telemetry but no
                            // auction part, is reported as Failed, and its loaded wrapper is not
                            // returned.
                            val auctionTelemetry = loadedAd.telemetry?.auction
                            if (auctionTelemetry == null) {
                                PreloadOutcome.Failed
                            } else {
                                // The entry's creation time comes from the time provider's elapsed
                                // realtime and its TTL from the preload config; it carries no
                                // originating activity and is tagged with the source "preload".
                                PreloadOutcome.Loaded(
                                    FillEntry.Loaded(
                                        wrapper = loadedAd.wrapper,
                                        auctionContext = auctionTelemetry,
                                        auctionPayload = loadedAd.telemetry.auctionPayload,
                                        bidPayload = loadedAd.wrapper.bidPayload,
                                        auctionId = auctionTelemetry.auctionId,
                                        createdAt = timeProvider.elapsedRealtime(),
                                        ttlMs = preloadConfig.fillTtlMs,
                                        originatingActivity = null,
                                        source = "preload",
                                    ),
                                )
                            }
                        }
                        is CXResult.Failure -> PreloadOutcome.Failed
                    }
                }
            },
        )
    }

    /**
     * Picks the adapter by the bid's network. CloudX bids are rendered from the bid markup with
     * renderer telemetry; every other network goes through its registered adapter factory with
     * generic params.
     */
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter = if (bidContext.bid.adNetwork == io.cloudx.sdk.internal.AdNetwork.CloudX) {
        // requireNotNull throws IllegalArgumentException with the given message if a CloudX bid
        // has no creative type. The telemetry context is tagged with the bid, auction id and
        // payload, plus the ad format AdType.Interstitial.name, which is "Interstitial".
        adapterFactories.renderer.interstitial.create(
            context = appContext,
            adm = bidContext.bid.adm,
            listener = listener,
            creativeType = requireNotNull(bidContext.bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            },
            playerConfig = bidContext.bid.playerConfig,
            telemetry = MetricsRendererTelemetry(
                tracker = metricsTelemetryTracker,
                context = buildRendererTelemetryContext(
                    bid = bidContext.bid,
                    auctionId = bidContext.auctionId,
                    adFormat = AdType.Interstitial.name,
                    auctionPayload = bidContext.auctionPayload,
                ),
            ),
            bidId = bidContext.bid.id,
            adomain = bidContext.bid.adomain,
        )
    } else {
        // Server extras come from the bid and local extras are always empty. The component label
        // is the network's string form followed by "InterstitialAdapter": a network rendering as X
        // yields "XInterstitialAdapter".
        val params = AdapterParamsFactory.createInterstitialParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = emptyMap(),
            listener = listener,
            component = "${bidContext.bid.adNetwork}InterstitialAdapter",
        )
        // The !! throws NullPointerException if no interstitial adapter factory is registered for
        // the bid's network.
        adapterFactories.interstitials[bidContext.bid.adNetwork]!!.create(params)
    }

}
