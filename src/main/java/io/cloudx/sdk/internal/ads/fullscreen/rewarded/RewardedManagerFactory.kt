/*
 * Builds the rewarded ad object for a configured ad unit and wires up everything behind it:
 * auction, adapter creation, optional mediator orchestration and background preloading. A request
 * flows from the returned manager into an AdLoader, then to an AuctionCoordinator that runs the
 * bid request, and then to createAdapter, which turns the winning bid into either a built-in
 * renderer or a network adapter. The preload path registered per ad unit builds its own
 * coordinator and loader on every call, so it shares no auction state with the foreground loader.
 * The constructor's trackers, providers and adapter factories are shared by every loader and
 * adapter this factory creates.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.coordinator.PreloadLoader
import io.cloudx.sdk.internal.ads.coordinator.PreloadOutcome
import io.cloudx.sdk.internal.ads.coordinator.resolveFillTtl
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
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
 * Holds the SDK-wide dependencies once, so that each rewarded ad unit created through it gets
 * loaders, trackers and adapters built from the same config and telemetry sinks.
 */
internal class RewardedManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    mediatorReadiness: MediatorReadinessRegistry = MediatorReadinessRegistry(),
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val neftaService: CXNeftaService? = null,
    internal val timeProvider: TimeProviderService = TimeProviderService(),
) {
    /**
     * Only the application context is kept, so the loaders, adapters and broadcast notifiers
     * created here never hold on to the Context passed in by the caller.
     */
    private val appContext = context.applicationContext
    /**
     * Created once per factory and reused for every mediated ad unit, which share the same
     * mediator factories and readiness registry.
     */
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(appContext, mediatorFactories, mediatorReadiness)

    /**
     * Every call builds a new loader chain and registers a new preload loader for adUnit.id, so
     * calling it twice for one ad unit leaves two managers sharing one per-unit coordinator.
     */
    fun createRewardedManager(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): CloudXRewardedAd {
        // The direct CloudX loader is always built, because even mediated units pass it to the
        // orchestrator as one of their load paths.
        val cxAdLoader = createCXAdLoader(adUnit = adUnit, pubBidRequestExtrasProvider = pubBidRequestExtrasProvider)

        // Wrap with OrchestratorAdLoader for mediator ad units
        val adLoader: AdLoader<RewardedWrapper> = if (adUnit.loadPlan != null) {
            // A non-null loadPlan marks a mediated unit, and the orchestrator then wraps the
            // CloudX loader. The !! below relies on this branch having just checked that loadPlan
            // is not null.
            OrchestratorAdLoader(
                adUnitId = adUnit.id,
                adUnitName = adUnit.name,
                adType = AdType.Rewarded,
                loadPlan = adUnit.loadPlan!!,
                cxAdLoader = cxAdLoader,
                createMediatorWrapper = { attempt, tracker ->
                    mediatorWrapperFactory.createRewarded(adUnit.id, attempt, tracker)
                },
                createMediatorAdLifecycleTracker = { attemptContext -> createMediatorAdLifecycleTracker(attemptContext) },
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                timeProvider = timeProvider,
            )
        } else {
            cxAdLoader
        }

        // Background preloading needs both the global cache switch and the per-unit flag. For
        // example, a unit with adCacheEnabled set to true still does not preload when
        // config.adCacheConfig.enabled is false.
        val bgPreloadEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled
        // The resolved TTL is computed once and passed both into PreloadConfig and to the manager
        // as fillTtlMs, so preloaded and foreground fills expire by the same value.
        val resolvedTtlMs = resolveFillTtl(adUnit.cacheTtlMs, Long.MAX_VALUE, 240_000L)
        val preloadConfig = PreloadConfig.from(config.adCacheConfig, adUnit, bgPreloadEnabled, resolvedTtlMs, pubBidRequestExtrasProvider)

        // The preload loader is registered before the manager is returned, so the per-unit
        // coordinator already has it when the manager starts using preloadConfig.
        registerPreloadLoader(adUnit, AdType.Rewarded, preloadConfig)

        // cacheEnabledProvider returns the flag captured at creation time. A later change to the
        // config does not reach this manager.
        return RewardedManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            showConfirmationTimeoutMs = adUnit.showConfirmationTimeoutMillis.toLong(),
            cacheEnabledProvider = { bgPreloadEnabled },
            fillTtlMs = resolvedTtlMs,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            maxConcurrentLoads = resolveMaxConcurrentLoads(config, adUnit),
            preloadConfig = preloadConfig,
        )
    }

    /**
     * Mediator attempts get their own lifecycle tracker, bound to the attempt's auction context,
     * while the session and telemetry sinks stay the ones shared by this factory.
     */
    internal fun createMediatorAdLifecycleTracker(attemptContext: TelemetryAuctionContext): MediatorAdLifecycleTracker {
        return MediatorAdLifecycleTracker(
            attemptContext = attemptContext,
            adType = AdType.Rewarded,
            sessionMetricsTracker = sessionMetricsTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
        )
    }

    /**
     * Builds the foreground loader, whose coordinator uses the publisher's extras provider. The
     * preload path builds its own pair with empty extras instead.
     */
    private fun createCXAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): CXAdLoader<RewardedWrapper> {
        val adType = AdType.Rewarded

        val auctionCoordinator = buildAuctionCoordinator(
            adUnit = adUnit,
            adType = adType,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        )

        return buildAdLoader(
            adUnit = adUnit,
            adType = adType,
            auctionCoordinator = auctionCoordinator,
        )
    }

    /**
     * The registered loader does nothing until the coordinator calls load(). All auction and
     * adapter work then happens inside that call.
     */
    private fun registerPreloadLoader(
        adUnit: Config.AdUnit.Rewarded,
        adType: AdType,
        preloadConfig: PreloadConfig,
    ) {
        val preloadLoader = object : PreloadLoader {
            override suspend fun load(): PreloadOutcome {
                // Each preload builds a fresh coordinator and loader, so no bid state or BidApi
                // instance carries over between preloads or into the foreground loader.
                val auctionCoordinator = buildAuctionCoordinator(
                    adUnit = adUnit,
                    adType = adType,
                    pubBidRequestExtrasProvider = { emptyMap() },
                )
                val adLoader = buildAdLoader(
                    adUnit = adUnit,
                    adType = adType,
                    auctionCoordinator = auctionCoordinator,
                )
                // Any load failure, or a success without auction telemetry, becomes
                // PreloadOutcome.Failed. The failure detail is dropped here.
                return when (val result = adLoader.load()) {
                    is CXResult.Success -> {
                        val loaded = result.value
                        // The winning bid's auction context is required to build a fill entry.
                        // When telemetry or its auction is null, the loaded wrapper is not stored
                        // and the outcome is Failed.
                        val winningBid = loaded.telemetry?.auction
                        if (winningBid != null) {
                            PreloadOutcome.Loaded(
                                FillEntry.Loaded(
                                    wrapper = loaded.wrapper,
                                    auctionContext = winningBid,
                                    auctionPayload = loaded.telemetry.auctionPayload,
                                    bidPayload = loaded.wrapper.bidPayload,
                                    auctionId = winningBid.auctionId,
                                    createdAt = timeProvider.elapsedRealtime(),
                                    ttlMs = preloadConfig.fillTtlMs,
                                    originatingActivity = null,
                                    source = "preload",
                                ),
                            )
                        } else {
                            PreloadOutcome.Failed
                        }
                    }
                    is CXResult.Failure -> PreloadOutcome.Failed
                }
            }
        }
        // The loader is stored on the coordinator looked up by ad unit id, which the preload
        // config's consumers then reach by that same id.
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(preloadLoader)
    }

    /**
     * Creates a new BidApi for each coordinator, using this unit's timeout and retry count. The
     * arbiter flag is resolved per unit from config.
     */
    internal fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AuctionCoordinator {
        return AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            arbiterEnabled = isArbiterEnabledFor(config, adUnit),
            bidApi = BidApi(
                appContext, config.auctionEndpointUrl, adUnit.bidResponseTimeoutMillis.toLong(), adUnit.bidRequestMaxRetries,
                eventTelemetryTracker,
                BidResponseOverrideLoaderFactory.create(appContext)
            ),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
        )
    }

    /**
     * Adapters are not created at auction time. createAdapter runs once per bid that the loader
     * tries, and each run gets its own lifecycle tracker.
     */
    internal fun buildAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<RewardedWrapper> {
        return CXAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            createAdapter = { bidContext ->
                val cloudXAd = bidContext.toCloudXAd(CloudXAdFormat.REWARDED)
                val adLifecycleTracker = AdLifecycleTracker(
                    trackingContext = bidContext.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    realizedPriceFeed = realizedPriceFeed,
                )
                val bidBreakdown = bidContext.bidPayload
                val renderAsNativeClickable = bidContext.bid.adNetwork == AdNetwork.CloudX
                val adapterWrapper = RewardedAdapterWrapper(
                    cloudXAd,
                    adLifecycleTracker,
                    bidPayload = bidBreakdown,
                    transferable = renderAsNativeClickable,
                    createRewardedAdapter = { adapterListener ->
                        createAdapter(bidContext, adUnit.name, adUnit.reward, adapterListener)
                    },
                )

                LoadedAd(adapterWrapper, cloudXAd)
            },
            postBidEnabled = isPostBidEnabledFor(config, adUnit),
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        )
    }

    /**
     * CloudX bids are drawn by the built-in renderer, with adm passed as the creative markup. Bids
     * from any other network go to that network's registered rewarded adapter, with adm passed as
     * the adapter's adm.
     */
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
    ): CloudXRewardedAdapter = if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
        // requireNotNull throws IllegalArgumentException when a CloudX bid has no creativeType, so
        // such a bid fails at adapter creation rather than at render time.
        adapterFactories.renderer.rewarded.create(
            context = appContext,
            adm = bidContext.bid.adm,
            reward = reward,
            listener = listener,
            creativeType = requireNotNull(bidContext.bid.creativeType) { "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse" },
            playerConfig = bidContext.bid.playerConfig,
            telemetry = MetricsRendererTelemetry(
                metricsTelemetryTracker,
                buildRendererTelemetryContext(bidContext.bid, bidContext.auctionId, AdType.Rewarded.name, bidContext.auctionPayload),
            ),
            bidId = bidContext.bid.id,
            adomain = bidContext.bid.adomain,
        )
    } else {
        // No local extras are passed here; only the server-provided adapterExtras from the bid
        // reach the adapter. The component name is the network name followed by "RewardedAdapter".
        val adapterParams = AdapterParamsFactory.createRewardedParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = emptyMap(),
            reward = reward,
            listener = listener,
            component = "${bidContext.bid.adNetwork}RewardedAdapter",
        )

        // The !! throws NullPointerException if a bid names a network that has no registered
        // rewarded adapter factory.
        adapterFactories.rewardedAds[bidContext.bid.adNetwork]!!
            .create(adapterParams)
    }

}
