/*
 * Builds the per-ad-unit machinery for native ads: createNativeManager puts a CXAdLoader around an
 * AuctionCoordinator and BidApi, then wraps it in a NativeManager with cache, TTL, concurrency and
 * preload settings taken from the config and the ad unit. For each bid the loader calls back here
 * to wrap it in a NativeAdapterWrapper with its own AdLifecycleTracker. The wrapper later asks
 * createAdapter for the real adapter, passing its own listener. createAdapter sends CloudX bids to
 * the built-in renderer and every other network to the factory registered for it in
 * AdapterFactories. The shared trackers and the application context are held once and reused by
 * every manager built here.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.resolveFillTtl
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat

/**
 * One instance can build managers for many native ad units; everything per unit comes from the
 * createNativeManager arguments, while the trackers, bid signals and adapter-init wait are shared
 * by all of them.
 */
internal class NativeManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    // Shared SDK trackers, handed to each loaded ad's AdLifecycleTracker.
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    // Suspends until the given network's adapter has concluded its initialization.
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
) {

    /**
     * Long-lived objects built here (BidApi, adapters, the fill notifier) get the application
     * context, so they never keep a shorter-lived context such as an Activity alive.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Each call builds a fresh loader, coordinator and BidApi, so managers never share auction
     * state. The providers are read late: placementProvider and customDataProvider run once per
     * bid when its wrapper is built, and adapterLocalExtrasProvider runs each time a wrapper asks
     * for its adapter, so changes made between loads are picked up.
     */
    fun createNativeManager(
        adUnit: Config.AdUnit.Native,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
        adapterLocalExtrasProvider: () -> Map<String, Any>,
    ): NativeManager {
        // The same type drives the auction, the loader's telemetry and the CloudXAd format, so all
        // three report the ad as native.
        val adType = AdType.Native

        // The createAdapter lambda runs per bid and does not contact the network itself. It only
        // records the ad, tracker, payload and custom data, and defers building the adapter to the
        // wrapper's createNativeAdapter callback, which is why the listener is supplied by the
        // wrapper rather than by this code. Timeouts from the ad unit are widened to Long before
        // being handed on.
        val nativeAdLoader = CXAdLoader<NativeWrapper>(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,

            auctionCoordinator = AuctionCoordinator(
                appKey = appKey,
                adUnitId = adUnit.id,
                adUnitName = adUnit.name,
                adType = adType,
                bidSignalsProvider = bidSignalsProvider,
                pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
                arbiterEnabled = isArbiterEnabledFor(config, adUnit),

                bidApi = BidApi(
                    context = appContext,
                    endpointUrl = config.auctionEndpointUrl,
                    timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
                    maxRetries = adUnit.bidRequestMaxRetries,
                    eventTelemetryTracker = eventTelemetryTracker,
                    bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(appContext)
                ),
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,

                bidTokenRefiller = bidTokenRefiller
            ),
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,

            createAdapter = { bidContext ->
                val ad = bidContext.toCloudXAd(adType.toCloudXAdFormat(), placementProvider())
                LoadedAd(
                    wrapper = NativeAdapterWrapper(
                        ad = ad,
                        adLifecycleTracker = AdLifecycleTracker(
                            trackingContext = bidContext.toAdLifecycleTrackingContext(),
                            sessionMetricsTracker = sessionMetricsTracker,
                            eventTelemetryTracker = eventTelemetryTracker,
                            metricsTelemetryTracker = metricsTelemetryTracker,
                            realizedPriceFeed = realizedPriceFeed
                        ),
                        bidPayload = bidContext.bidPayload,
                        customData = customDataProvider(),
                        createNativeAdapter = { nativeAdAdapterListener ->
                            createAdapter(bidContext, adapterLocalExtrasProvider(), nativeAdAdapterListener)
                        },
                        // Only fills rendered by CloudX itself can be handed to another manager.
                        transferable = bidContext.bid.adNetwork == AdNetwork.CloudX
                    ),
                    ad = ad
                )
            },
            awaitAdapterInitConcluded = awaitAdapterInitConcluded
        )

        // Both of the other arguments are 3,600,000 ms, one hour. The preload config below repeats
        // this exact call, so its fillTtlMs gets the same inputs as the manager's.
        val ttl = resolveFillTtl(adUnit.cacheTtlMs, 3_600_000L, 3_600_000L)

        // Cache enablement is checked twice: cacheEnabledProvider re-reads config on each use,
        // while preloadConfig.cacheEnabled is captured once, when the manager is built.
        return NativeManager(
            adUnitId = adUnit.id,
            adLoader = nativeAdLoader,
            cacheEnabledProvider = {
                // Effective enablement = SDK cache enabled && per-slot cache enabled.
                config.adCacheConfig.enabled && adUnit.adCacheEnabled
            },
            fillTtlMs = ttl,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            maxConcurrentLoads = resolveMaxConcurrentLoads(config, adUnit),
            preloadConfig = PreloadConfig(
                false,
                false,
                commitRateFloorPct = config.adCacheConfig.preloadCommitRateFloorPct,
                cacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled,
                fillTtlMs = resolveFillTtl(adUnit.cacheTtlMs, 3_600_000L, 3_600_000L),
            ),
        )
    }

    /**
     * Instantiates the mediation/native adapter that will fetch the ad markup for a given bid.
     */
    internal fun createAdapter(
        bidContext: BidContext,
        localExtras: Map<String, Any>,
        adListener: CloudXNativeAdAdapterListener
    ): CloudXNativeAdAdapter {
        // The bid's adNetwork picks the path: CloudX goes to the built-in renderer, and any other
        // network needs a registered factory. Either failure throws rather than returning null, so
        // the caller gets an exception for a bid it cannot render.
        val bid = bidContext.bid
        // CloudX bids are rendered by the built-in renderer straight from the bid's `adm`;
        // only native creatives can be shown on a native placement.
        if (bid.adNetwork == AdNetwork.CloudX) {
            // A null creativeType throws IllegalArgumentException with this message before any
            // rendering is attempted.
            val cloudxCreativeType = requireNotNull(bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            }
            // For example, a CloudX bid whose creativeType is any value other than NATIVE fails
            // here with IllegalStateException instead of reaching the renderer.
            if (cloudxCreativeType != CreativeType.NATIVE) {
                error(
                    "CloudX ${cloudxCreativeType.name} creative on a native placement " +
                        "-- not renderable"
                )
            }
            // The renderer works only from the bid's adm. Its logger is scoped to this ad unit.
            // Its telemetry context carries the bid, auction id and payload, so renderer metrics
            // can be tied back to the auction that produced them.
            return CloudXRendererNativeAdapter(
                context = appContext,
                adm = bid.adm,
                listener = adListener,
                logger = CXLogger.forAdUnit("CloudXRendererNative", bidContext.adUnitId),
                rendererTelemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bid,
                        auctionId = bidContext.auctionId,
                        adFormat = AdType.Native.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
            )
        }

        // The lookup is keyed by AdNetwork; a network with no registered native factory throws
        // IllegalStateException. The error text uses networkName, while the component tag below
        // uses the network's string form in a template.
        val networkAdapter =
            adapterFactories.nativeAds[bidContext.bid.adNetwork] ?: error(
                "No native ad adapter factory registered for '${bidContext.bid.adNetwork.networkName}'. " +
                    "Ensure the ${bidContext.bid.adNetwork.networkName} adapter module is included as a dependency " +
                    "and registers a native ad factory."
            )

        // The component tag is derived from the network, so an adapter for network X is tagged
        // "XNativeAdapter".
        return networkAdapter.create(
            params = AdapterParamsFactory.createNativeParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContext.bid.adm,
                serverExtras = bidContext.bid.adapterExtras,
                localExtras = localExtras,
                listener = adListener,
                component = "${bidContext.bid.adNetwork}NativeAdapter"
            )
        )
    }
}
