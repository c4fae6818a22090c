/*
 * Turns one banner or MREC ad unit into an AdViewManager by building a bid client, an auction
 * coordinator and an ad loader for it, while the trackers, price feed and init-await function are
 * shared. For each bid, the loader's lambda builds a LoadedAd whose wrapper creates the network
 * adapter only later, when it supplies a listener to createBannerAdapter, which calls
 * createAdapter. createAdapter sends a bid down one of three paths. CloudX bids go to
 * NativeAdViewBridge or the renderer banner factory, chosen by creative type. Other networks'
 * native-markup bids go to a registered native factory through NativeAdViewBridge, and every other
 * bid goes to that network's banner factory. The native routing decision is made in two places,
 * the loader lambda and createAdapter, and the two must stay in agreement.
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
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.coordinator.resolveFillTtl
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapter
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapterFactory
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.OpenRtbMarkupType
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

import kotlinx.coroutines.flow.StateFlow

/**
 * Holds SDK-wide dependencies that every manager it builds shares. Each createAdViewManager call
 * makes new BidApi, AuctionCoordinator and CXAdLoader instances, so two ad units never share
 * auction or loader objects created here.
 */
internal class AdViewManagerFactory(
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    // Shared sink for realized prices, passed into every [AdLifecycleTracker] created for a loaded ad.
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    // Awaits the adapter initialization outcome for a network before loading
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
) {

    /**
     * Builds the manager for one ad unit. The placement, custom-data and extras providers are not
     * called here. The first two run inside the loader lambda once per bid, so each ad gets their
     * values at the time that bid becomes an ad.
     */
    fun createAdViewManager(
        context: Context,
        adUnit: Config.AdUnit.AdView,
        adType: AdType,
        adViewContainer: CXAdViewContainer,
        /** Banner view [Flow] visibility. */
        bannerVisibility: StateFlow<Boolean>,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AdViewManager {
        // Read once here; the manager receives it divided by 1000, e.g. 30000 ms becomes
        // refreshSeconds 30.
        val refreshRateMillis = adUnit.refreshRateMillis
        // Slot size derived from the ad type; captured for every adapter this unit creates and
        // used by createAdapter to decide which native assets count as renderable.
        val adViewSize = adType.size()

        // One client per manager, using the shared auction endpoint with this unit's own timeout
        // (converted to Long) and retry count.
        val api = BidApi(
            context = context,
            endpointUrl = config.auctionEndpointUrl,
            timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
            maxRetries = adUnit.bidRequestMaxRetries,
            eventTelemetryTracker = eventTelemetryTracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(context)
        )

        // The auction side for this unit; the arbiter flag is resolved once at build time from
        // both the global config and the unit config.
        val bidAdSource = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            arbiterEnabled = isArbiterEnabledFor(config, adUnit),
            bidApi = api,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
        )

        // Each LoadedAd this lambda returns holds a wrapper that has not created its adapter yet;
        // createBannerAdapter is the deferred step, so no network adapter exists until the wrapper
        // passes in a listener.
        val adLoader = CXAdLoader<AdViewWrapper>(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = bidAdSource,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            createAdapter = { bidContext ->

                val placement = placementProvider()
                val sessionCustomDataProvider = customDataProvider()

                // Whether this bid is routed to a native adapter (see createAdapter).
                val nativeAdapterInstantiated = if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
                    // For CloudX bids only creativeType decides, matching the CloudX branch of
                    // createAdapter; a null creativeType gives false here, while createAdapter
                    // rejects it.
                    bidContext.bid.creativeType == CreativeType.NATIVE
                } else {
                    // Other networks are classified by OpenRTB markup type, the same test
                    // createAdapter uses, so isTransferable is false exactly when
                    // NativeAdViewBridge will be built.
                    bidContext.bid.mtype == OpenRtbMarkupType.Native
                }

                val cxAd = bidContext.toCloudXAd(
                    adFormat = adType.toCloudXAdFormat(),
                    placement = placement
                )

                // Create tracking context for view ad
                val trackingContext = bidContext.toAdLifecycleTrackingContext()

                val lifecycleTracker = AdLifecycleTracker(
                    trackingContext = trackingContext,
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    realizedPriceFeed = realizedPriceFeed,
                )

                LoadedAd(
                    ad = cxAd,
                    wrapper = AdViewAdapterWrapper(
                        ad = cxAd,
                        customData = sessionCustomDataProvider,
                        adLifecycleTracker = lifecycleTracker,
                        bidPayload = bidContext.bidPayload,
                        adViewContainer = adViewContainer,
                        // True for CloudX bids whose creative type is VAST, known at bid-load time.
                        suspendsRefreshWhileDisplayed = bidContext.bid.adNetwork == AdNetwork.CloudX &&
                            bidContext.bid.creativeType == CreativeType.VAST,
                        // True when this bid carries a non-native creative, i.e. no native adapter is used.
                        isTransferable = !nativeAdapterInstantiated,
                        createBannerAdapter = { listener ->
                            createAdapter(
                                context = context,
                                bidContext = bidContext,
                                adViewSize = adViewSize,
                                adType = adType,
                                adUnitName = adUnit.name,
                                listener = listener,
                            )
                        }
                    )
                )
            },
            optimisticLoadingEnabled = config.deviceConfig.optimisticLoadingEnabled,
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        )

        // The cache lambda and preloadConfig.cacheEnabled use the same AND of the global and
        // per-unit flags, so change both together. resolveFillTtl is called twice with identical
        // arguments, giving the manager and its preload config the same TTL. Preload is built with
        // globalEnabled and adUnitEnabled both false.
        return AdViewManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            bannerVisibility = bannerVisibility,
            refreshSeconds = refreshRateMillis.div(1000),
            autoRefreshDisabled = adUnit.autoRefreshDisabled,
            metricsTelemetryTracker = metricsTelemetryTracker,
            optimisticLoadingEnabled = config.deviceConfig.optimisticLoadingEnabled,
            // Ad cache is used only when both the global and the per-unit flags are set.
            cacheEnabledProvider = {
                config.adCacheConfig.enabled && adUnit.adCacheEnabled
            },
            fillTtlMs = resolveFillTtl(adUnit.cacheTtlMs, Long.MAX_VALUE, 240_000L),
            fillSourceNotifier = BroadcastFillSourceNotifier(context),
            maxConcurrentLoads = resolveMaxConcurrentLoads(config, adUnit),
            preloadConfig = PreloadConfig(
                globalEnabled = false,
                adUnitEnabled = false,
                commitRateFloorPct = config.adCacheConfig.preloadCommitRateFloorPct,
                // Mirrors the adCacheEnabled gate above so a per-unit adCache_enabled=false also
                // disables fill caching.
                cacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled,
                fillTtlMs = resolveFillTtl(adUnit.cacheTtlMs, Long.MAX_VALUE, 240_000L),
            ),
            adViewContainer = adViewContainer,
        )
    }

    /**
     * Builds the adapter for one bid, called through the wrapper's createBannerAdapter with the
     * wrapper's listener. It never returns null. Unservable bids throw instead:
     * IllegalArgumentException for a CloudX bid without a creative type, and IllegalStateException
     * for native payloads that fail to parse, have no renderable asset, or have no native factory
     * registered.
     */
    internal fun createAdapter(
        context: Context,
        bidContext: BidContext,
        adViewSize: CloudXAdViewSize,
        adType: AdType,
        adUnitName: String,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter {
        val bid = bidContext.bid

        // CloudX bids never reach the mtype check below; their route depends only on creativeType.
        if (bid.adNetwork == AdNetwork.CloudX) {
            // Throws IllegalArgumentException with this message when a CloudX bid carries no
            // creative type.
            val creativeType = requireNotNull(bid.creativeType) { "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse" }

            // Native-in-Banner: CloudX bid with NATIVE creative type → NativeAdViewBridge
            if (creativeType == CreativeType.NATIVE) {
                // Build telemetry before parsing so all failure paths are tracked.
                val bannerTelemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bid,
                        auctionId = bidContext.auctionId,
                        adFormat = adType.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                )

                // Parse and validate NATIVE ADM before dispatching.
                // A "consumer" for banners is image or text (title/cta/body).
                // Reject structurally invalid JSON and valid-but-unrenderable payloads.
                val nativeAssets = try {
                    // Both malformed JSON and a payload without usable assets arrive here as
                    // IllegalStateException.
                    CloudXRendererNativeAdapter.parseAndValidateAdm(bid.adm)
                } catch (cause: IllegalStateException) {
                    // The two cases are told apart by whether the exception wraps a cause: wrapped
                    // means parse_failure, unwrapped means no_renderable_asset.
                    val reason = if (cause.cause != null) "parse_failure" else "no_renderable_asset"
                    bannerTelemetry.track(
                        metricName = "renderer_native_parse_error",
                        reason = reason,
                    )
                    // Rethrown unchanged after tracking, so the caller gets the parser's own
                    // exception and message.
                    throw cause
                }

                // A blank URL counts as no image; only a non-blank one is passed through
                // RendererClickUrlPolicy.toImageUrl.
                val mainImageUrl = nativeAssets.mainImageUrl
                    ?.takeIf { it.isNotBlank() }
                    ?.let { RendererClickUrlPolicy.toImageUrl(it) }

                // Title or call-to-action count in any slot, body only outside the standard size.
                // Example: in a standard slot, a payload with only a body and an image gives false
                // here and false for the image, so it is rejected below.
                val slotHasTextAsset = !nativeAssets.title.isNullOrBlank() ||
                    !nativeAssets.callToAction.isNullOrBlank() ||
                    (adViewSize != CloudXAdViewSize.standard && !nativeAssets.body.isNullOrBlank())

                // Image asset is only a consumer in non-STANDARD slots.
                val slotHasImageAsset = adViewSize != CloudXAdViewSize.standard && mainImageUrl != null

                // Only drop if both text and image slots were false.
                if (!slotHasTextAsset && !slotHasImageAsset) {
                    // Uses a third reason, separate from the two parse reasons above, so slot-size
                    // rejections can be counted on their own.
                    bannerTelemetry.track(
                        metricName = "renderer_native_parse_error",
                        reason = "not_renderable_in_slot",
                    )
                    // The message includes the slot size, since the same payload can pass in a
                    // larger slot.
                    throw IllegalStateException(
                        "CloudX native bid is not renderable in a $adViewSize slot"
                    )
                }

                // These params carry empty local extras and a fixed component label, unlike the
                // network-named label used on the other paths.
                val adParams = AdapterParamsFactory.createAdViewParams(
                    context = context,
                    adUnitId = bidContext.adUnitId,
                    adm = bid.adm,
                    serverExtras = bid.adapterExtras,
                    localExtras = emptyMap(),
                    adViewSize = adViewSize,
                    listener = listener,
                    component = "CloudXRendererNativeInBanner",
                )
                // The native factory gets the same bannerTelemetry instance built before parsing,
                // so later renderer metrics share this bid's telemetry context.
                return NativeAdViewBridge(
                    adViewParams = adParams,
                    nativeFactory = CloudXRendererNativeAdapterFactory(bannerTelemetry),
                )
            }

            // Other CloudX creatives → renderer banner factory
            adapterFactories.renderer.banner.create(
                context = context,
                adm = bid.adm,
                listener = listener,
                creativeType = creativeType,
                playerConfig = bid.playerConfig,
                adViewSize = adViewSize,
                telemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bid,
                        auctionId = bidContext.auctionId,
                        adFormat = adType.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
                bidId = bid.id,
                adomain = bid.adomain,
                omidEnabled = config.deviceConfig.omidInlineVideoEnabled,
                muteEnabled = config.deviceConfig.inlineVideoMuteEnabled,
            ).let { return it }
        }

        // Check for native creative (mtype=4) → NativeAdViewBridge.
        // Runs before the banner factory lookup.
        if (bid.mtype == OpenRtbMarkupType.Native) {
            // No fallback to the banner factory: a native-markup bid from a network with no native
            // factory throws, and the message names the network by its raw name.
            val nativeFactory = adapterFactories.nativeAds[bid.adNetwork]
                ?: throw IllegalStateException(
                    "No native ad factory registered for '${bid.networkNameRaw}' \u2014 required for native-in-banner routing"
                )
            // Unlike the other two paths, this one passes the application context rather than the
            // context given to createAdapter.
            val adParams = AdapterParamsFactory.createAdViewParams(
                context = context.applicationContext,
                adUnitId = bidContext.adUnitId,
                adm = bid.adm,
                serverExtras = bid.adapterExtras,
                localExtras = emptyMap(),
                adViewSize = adViewSize,
                listener = listener,
                component = "${bid.adNetwork.networkName}BannerAdapter",
            )
            // The bridge pairs the ad-view params and listener with the network's native factory,
            // so this bid is served through a native adapter.
            return NativeAdViewBridge(
                adViewParams = adParams,
                nativeFactory = nativeFactory,
            )
        }

        // Standard banner/MREC adapter path
        val adParams = AdapterParamsFactory.createAdViewParams(
            context = context,
            adUnitId = bidContext.adUnitId,
            adm = bid.adm,
            serverExtras = bid.adapterExtras,
            localExtras = emptyMap(),
            adViewSize = adViewSize,
            listener = listener,
            component = "${bid.adNetwork.networkName}BannerAdapter",
        )

        // Reached only for non-CloudX bids whose markup is not native. The lookup is asserted
        // non-null, so a network with no registered banner factory throws NullPointerException
        // here.
        return adapterFactories.banners[bid.adNetwork]!!.create(adParams)
    }
}
