/*
 * Builds app-open ad managers for ad units and wires each one to an auction, an ad loader and a
 * background preload loader. `createAppOpenManager` first builds an auction coordinator and then a
 * loader on top of it. It resolves one fill TTL and one cache flag, which the manager and the
 * preload config share. For each winning bid, an adapter is chosen in this order: a dedicated
 * app-open adapter, then the CloudX renderer's interstitial, then a network interstitial, and
 * finally a failing placeholder. The interstitial choices are wrapped so they act as app-open
 * adapters.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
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
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult

/**
 * Holds the shared services that every manager, coordinator and adapter built here reuses; only
 * the ad unit and the publisher extras provider vary per call.
 */
internal class AppOpenManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val neftaService: CXNeftaService? = null,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    /**
     * The application context is stored rather than the caller's context, so long-lived bid APIs,
     * adapters and broadcast notifiers do not keep an activity alive.
     */
    private val appContext: Context = context.applicationContext

    fun createAppOpenManager(
        adUnit: Config.AdUnit.AppOpen,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AppOpenManager {
        val adType = AdType.AppOpen
        // The coordinator must exist before the loader, because the loader runs its auctions
        // through it.
        val auctionCoordinator = buildAuctionCoordinator(adUnit, adType, pubBidRequestExtrasProvider)
        val adLoader = buildAdLoader(adUnit, adType, auctionCoordinator)

        // Resolve fill TTL once — the manager and the preload config both use it
        // and must agree.
        val cacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled
        // No format-level expiry is passed (Long.MAX_VALUE), and the fallback default is 240_000
        // ms, which is four minutes.
        val fillTtlMs = resolveFillTtl(
            serverCacheTtlMs = adUnit.cacheTtlMs,
            formatExpiryMs = Long.MAX_VALUE,
            defaultTtlMs = 240_000L,
        )
        val preloadConfig = PreloadConfig.from(
            adCacheConfig = config.adCacheConfig,
            adUnit = adUnit,
            cacheEnabled = cacheEnabled,
            fillTtlMs = fillTtlMs,
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
        // The preload loader is registered under this ad unit id before the manager is returned,
        // so a later call for the same id reaches `setPreloadLoader` again.
        registerPreloadLoader(adUnit, adType, preloadConfig)

        return AppOpenManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            showConfirmationTimeoutMs = adUnit.showConfirmationTimeoutMillis.toLong(),
            cacheEnabledProvider = { cacheEnabled },
            fillTtlMs = fillTtlMs,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            maxConcurrentLoads = resolveMaxConcurrentLoads(config, adUnit),
            preloadConfig = preloadConfig,
        )
    }

    /**
     * Each call builds a new `BidApi`, with the unit's bid timeout widened to Long and the unit's
     * retry count. This means a preload run and the manager do not share a coordinator instance.
     */
    internal fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AuctionCoordinator = AuctionCoordinator(
        appKey = appKey,
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        adType = adType,
        bidSignalsProvider = bidSignalsProvider,
        pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        neftaService = neftaService,
        arbiterEnabled = isArbiterEnabledFor(config, adUnit),
        bidApi = BidApi(
            context = appContext,
            endpointUrl = config.auctionEndpointUrl,
            timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
            maxRetries = adUnit.bidRequestMaxRetries,
            eventTelemetryTracker = eventTelemetryTracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(appContext),
        ),
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        bidTokenRefiller = bidTokenRefiller,
    )

    /**
     * Adapters are not made up front. The `createAdapter` lambda runs once per bid the loader
     * tries, and gives each bid its own lifecycle tracker and wrapper.
     */
    internal fun buildAdLoader(
        adUnit: Config.AdUnit.AppOpen,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<AppOpenWrapper> = CXAdLoader(
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        auctionCoordinator = auctionCoordinator,
        adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        adType = adType,
        createAdapter = { bidContext ->
            val cloudxAd = bidContext.toCloudXAd(CloudXAdFormat.APP_OPEN)
            val adLifecycleTracker = AdLifecycleTracker(
                trackingContext = bidContext.toAdLifecycleTrackingContext(),
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                realizedPriceFeed = realizedPriceFeed,
            )
            val wrapper = AppOpenAdapterWrapper(
                ad = cloudxAd,
                adLifecycleTracker = adLifecycleTracker,
                bidPayload = bidContext.bidPayload,
                transferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                createAppOpenAdapter = { listener ->
                    createAdapter(
                        bidContext = bidContext,
                        adUnitName = adUnit.name,
                        listener = listener,
                    )
                },
            )
            LoadedAd(wrapper = wrapper, ad = cloudxAd)
        },
        postBidEnabled = isPostBidEnabledFor(config, adUnit),
        awaitAdapterInitConcluded = awaitAdapterInitConcluded,
    )

    /**
     * The registered loader creates nothing until `load` is called. Each call then builds a fresh
     * coordinator and loader, runs one load, and turns the result into a `PreloadOutcome`.
     */
    private fun registerPreloadLoader(adUnit: Config.AdUnit.AppOpen, adType: AdType, preloadConfig: PreloadConfig) {
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(object : PreloadLoader {
            override suspend fun load(): PreloadOutcome {
                // Preload auctions send an empty publisher extras map rather than the provider
                // passed to `createAppOpenManager`.
                val coordinator = buildAuctionCoordinator(adUnit, adType, pubBidRequestExtrasProvider = { emptyMap() })
                val adLoader = buildAdLoader(adUnit, adType, coordinator)
                return when (val result = adLoader.load()) {
                    is CXResult.Success -> {
                        val loaded = result.value
                        // A successful load without auction telemetry is reported as Failed,
                        // because a fill entry needs the auction context and id.
                        val auction = loaded.telemetry?.auction
                            ?: return PreloadOutcome.Failed
                        PreloadOutcome.Loaded(
                            FillEntry.Loaded(
                                wrapper = loaded.wrapper,
                                auctionContext = auction,
                                auctionPayload = loaded.telemetry!!.auctionPayload,
                                bidPayload = loaded.wrapper.bidPayload,
                                auctionId = auction.auctionId,
                                createdAt = timeProvider.elapsedRealtime(),
                                ttlMs = preloadConfig.fillTtlMs,
                                originatingActivity = null,
                                source = "preload",
                            )
                        )
                    }
                    is CXResult.Failure -> PreloadOutcome.Failed
                }
            }
        })
    }

    /**
     * Picks the adapter for a bid by network. For example, a bid from network X with an entry in
     * `appOpens` gets X's native app-open adapter. A bid from X without that entry goes through
     * the interstitial path.
     */
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXAppOpenAdapterListener,
    ): CloudXAppOpenAdapter {
        val adNetwork = bidContext.bid.adNetwork
        val factory = adapterFactories.appOpens[adNetwork]
        // CloudX bids skip the `appOpens` map even if it holds a CloudX entry, so they are always
        // rendered through the interstitial path.
        if (adNetwork != AdNetwork.CloudX && factory != null) {
            return factory.create(
                AdapterParamsFactory.createAppOpenParams(
                    context = appContext,
                    adUnitId = bidContext.adUnitId,
                    adm = bidContext.bid.adm,
                    serverExtras = bidContext.bid.adapterExtras,
                    localExtras = emptyMap(),
                    listener = listener,
                    component = "${adNetwork}AppOpenAdapter",
                )
            )
        }

        // The interstitial adapter gets the app-open listener converted to an interstitial
        // listener, then is wrapped so callers still see a `CloudXAppOpenAdapter`.
        return InterstitialBackedAppOpenAdapter(
            interstitialAdapter = createInterstitialAdapter(
                bidContext = bidContext,
                adUnitName = adUnitName,
                listener = listener.asInterstitialAdapterListener(),
            )
        )
    }

    /**
     * Resolves an interstitial adapter in three steps. CloudX bids use the built-in renderer.
     * Other networks use their registered interstitial factory. A network with neither falls back
     * to an adapter that fails with an internal error.
     */
    private fun createInterstitialAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter {
        if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
            // The renderer needs the bid's creative type. `requireNotNull` throws
            // `IllegalArgumentException` for a CloudX bid that lacks one, instead of returning a
            // failing adapter.
            return adapterFactories.renderer.interstitial.create(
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
                        adFormat = AdType.AppOpen.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
                bidId = bidContext.bid.id,
                adomain = bidContext.bid.adomain,
            )
        }

        // The params are built before the factory lookup, so they are created even when no factory
        // exists and the fallback below is returned.
        val adapterParams = AdapterParamsFactory.createInterstitialParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = emptyMap(),
            listener = listener,
            component = "${bidContext.bid.adNetwork}InterstitialAdapter",
        )
        val factory = adapterFactories.interstitials[bidContext.bid.adNetwork]
        if (factory != null) {
            return factory.create(adapterParams)
        }

        // The placeholder takes the listener, so the missing adapter shows up as an error on that
        // listener and not as an exception at build time.
        return FailedInterstitialAdapter(
            listener = listener,
            error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                "No app-open or interstitial adapter for network ${bidContext.bid.adNetwork.networkName}"
            ),
        )
    }
}
