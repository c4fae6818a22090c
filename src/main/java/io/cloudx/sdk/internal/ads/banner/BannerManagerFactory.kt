/*
 * Builds one BannerManager per banner ad unit by wiring a BidApi into an AuctionCoordinator, and
 * that coordinator into a CXAdLoader, which BannerManager drives. The loader calls a per-bid
 * lambda that records placement and custom data, then wraps the bid in an AdViewAdapterWrapper.
 * The wrapper creates the network adapter later through createAdapter, passing in its own
 * listener. createAdapter sends each bid to one of three paths, tried in order: the CloudX
 * renderer, native-in-banner, or a network banner adapter.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.size
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.OpenRtbMarkupType
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker

import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the trackers, config and adapter factories shared by every banner manager it creates, so
 * each call to createBannerManager only adds what is specific to one ad unit.
 */
internal class BannerManagerFactory(
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val metricsTracker: MetricsTracker,
    private val eventTracker: EventTracker,
    private val winLossTracker: WinLossTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val trackingFieldResolver: TrackingFieldResolver,
    private val bidSignalsProvider: BidSignalsProvider,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
) {

    /**
     * Each call builds a separate BidApi, coordinator and loader, so no two banner managers share
     * a loader, even for the same ad unit.
     */
    fun createBannerManager(
        context: Context,
        adUnit: Config.AdUnit.AdView.Banner,
        adType: AdType,
        adViewContainer: CXAdViewContainer,
        bannerVisibility: StateFlow<Boolean>,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): BannerManager {
        val refreshRateMillis = adUnit.refreshRateMillis
        // adViewSize comes from the ad type, not from the container, and every adapter created for
        // this manager receives this same size.
        val size = adType.size()

        // Timeout and retry limits come from the ad unit, while the endpoint is shared by every
        // unit in the config.
        val bidApi = BidApi(
            context = context,
            endpointUrl = config.auctionEndpointUrl,
            timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
            maxRetries = adUnit.bidRequestMaxRetries,
            eventTelemetryTracker = eventTelemetryTracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(context = context),
        )

        // The arbiter flag is worked out once, when the manager is built, from both the global
        // config and this unit.
        val auctionCoordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            arbiterEnabled = isArbiterEnabledFor(config, adUnit),
            bidApi = bidApi,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
        )
        // Runs once for each winning bid the loader wants to turn into an ad. The placement and
        // custom-data providers are read again on every call, so a change between auctions applies
        // to the next one.
        val createAdapter: suspend (BidContext) -> LoadedAd<AdViewWrapper> = { adapterParams ->
                // Record placement and custom data as SDK tracking params for this auction.
                val placement = placementProvider()
                val customData = customDataProvider()
                placement?.let {
                    // Parameters are keyed by auctionId, so each auction keeps its own values.
                    // When the provider returns null, nothing is set for that auction.
                    trackingFieldResolver.setSdkParam(adapterParams.auctionId, "sdk.placement", it)
                }
                customData?.let {
                    trackingFieldResolver.setSdkParam(adapterParams.auctionId, "sdk.customData", it)
                }

                AdLifecycleTracker(
                    trackingContext = adapterParams.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                ).let { adLifecycleTracker ->
                    val cxAd = adapterParams.toCloudXAd(adFormat = adType.toCloudXAdFormat(), placement = placement)
                    // The same cxAd instance goes into both the LoadedAd and the wrapper. No
                    // adapter exists yet at this point: the wrapper calls createBannerAdapter with
                    // its listener, and only then is the network adapter built.
                    LoadedAd(ad = cxAd, wrapper = AdViewAdapterWrapper(
                        ad = cxAd,
                        customData = customData,
                        adLifecycleTracker = adLifecycleTracker,
                        adViewContainer = adViewContainer,
                        bidPayload = adapterParams.bid.bidPayload,
                        createBannerAdapter = { cloudxAdViewAdapterListener ->
                            createAdapter(
                                context = context,
                                adapterParams = adapterParams,
                                adViewSize = size,
                                adType = adType,
                                adUnitName = adUnit.name,
                                listener = cloudxAdViewAdapterListener
                            )
                        }
                    ))
                }
            }

        // The adapter-load timeout is separate from the bid timeout. Both come from the ad unit
        // and are turned into Long values.
        val adLoader = CXAdLoader<AdViewWrapper>(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            createAdapter = createAdapter,
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        )
        // Milliseconds are divided by 1000 to get seconds; for example, 30000 becomes 30.
        return BannerManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            bannerVisibility = bannerVisibility,
            refreshSeconds = refreshRateMillis / 1000,
            autoRefreshDisabled = adUnit.autoRefreshDisabled,
            metricsTelemetryTracker = metricsTelemetryTracker,
        )
    }

    /**
     * The order of the checks matters. A CloudX bid goes to the renderer even if its mtype is
     * Native, and only bids from other networks reach the native and banner branches.
     */
    internal fun createAdapter(
        context: Context,
        adapterParams: BidContext,
        adViewSize: CloudXAdViewSize,
        adType: AdType,
        adUnitName: String,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter {
        val bid = adapterParams.bid

        // CloudX-generated creativeType drives rendering directly -- no adapter factory.
        if (bid.adNetwork == AdNetwork.CloudX) {
            // The renderer receives the caller's context as passed in, while the two adapter
            // branches below use the application context. The requireNotNull call throws
            // IllegalArgumentException if creativeType is null.
            return adapterFactories.renderer.banner.create(
                context = context,
                adm = bid.adm,
                listener = listener,
                creativeType = requireNotNull(bid.creativeType) {
                    "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
                },
                telemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bid,
                        auctionId = adapterParams.auctionId,
                        adFormat = adType.name,
                        auctionPayload = adapterParams.auctionPayload,
                    ),
                ),
            )
        }

        // Native ad delivered in the banner slot: handed to the network's native
        // adapter factory through a NativeBannerBridge.
        if (bid.mtype == OpenRtbMarkupType.Native) {
            // The lookup is keyed by AdNetwork, but the error message uses the raw network name
            // from the bid. If no factory is registered, error throws IllegalStateException and no
            // adapter is returned.
            val nativeFactory = adapterFactories.nativeAds[bid.adNetwork]
                ?: error(
                    "No native ad factory registered for '${bid.networkNameRaw}' " +
                        "— required for native-in-banner routing",
                )
            // These are built exactly as for a standard banner, with the same component name. The
            // native path differs only in which factory finally receives them.
            val nativeParams = AdapterParamsFactory.createAdViewParams(
                context = context.applicationContext,
                adUnitId = adapterParams.adUnitId,
                adm = bid.adm,
                serverExtras = bid.adapterExtras,
                localExtras = emptyMap(),
                adViewSize = adViewSize,
                listener = listener,
                component = "${bid.adNetwork.networkName}BannerAdapter",
            )
            // The bridge wraps the native factory and the ad-view params together, so the caller
            // still receives a CloudXAdViewAdapter.
            return NativeBannerBridge(nativeParams, nativeFactory)
        }

        val params = AdapterParamsFactory.createAdViewParams(
            context = context.applicationContext,
            adUnitId = adapterParams.adUnitId,
            adm = bid.adm,
            serverExtras = bid.adapterExtras,
            localExtras = emptyMap(),
            adViewSize = adViewSize,
            listener = listener,
            component = "${bid.adNetwork.networkName}BannerAdapter",
        )
        // Standard path: the factory is looked up by the bid's network in the banner factory map,
        // then create is called with the params built above.
        val adapterFactory = adapterFactories.banners[bid.adNetwork]
        return adapterFactory!!.create(params)
    }
}
