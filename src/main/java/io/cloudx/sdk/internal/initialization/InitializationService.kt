/*
 * Builds the SDK's runtime context from one remote config: it resolves the config, sets up
 * logging, telemetry, crash reporting and privacy forwarding, then initializes bidding adapters
 * and mediators concurrently and wires the bid-token pipeline between them. The public initialize
 * creates the config service and guards the work. The private initialize runs the steps in order
 * and returns a failure, without building a context, when config resolution or adapter init fails.
 * Bid-token pieces share a BidTokenWiringSeam, a BidTokenStore and an adapter readiness registry,
 * and the collector is only set on the seam once adapter factories resolve. createAdFactories then
 * hands the shared trackers and providers to the five ad-format manager factories.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.banner.AdViewManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.arbiter.ArbiterApi
import io.cloudx.sdk.internal.arbiter.ArbiterRequestProvider
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.bid.BidTokenPrefetcher
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.BidTokenScope
import io.cloudx.sdk.internal.bid.BidTokenStore
import io.cloudx.sdk.internal.bid.bidTokenRefiller
import io.cloudx.sdk.internal.bid.bidTokenScope
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.config.appLovinAuctionPlacements
import io.cloudx.sdk.internal.config.appLovinInitializationConfig
import io.cloudx.sdk.internal.config.diagnostics
import io.cloudx.sdk.internal.config.toAdType
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.httpclient.BidderDnsProber
import io.cloudx.sdk.internal.httpclient.BidderReachabilityStore
import io.cloudx.sdk.internal.httpclient.NetworkChangeWatcher
import io.cloudx.sdk.internal.ilrd.IlrdService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.ilrd.provider.ApplovinIlrd
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.ilrd.provider.LevelPlayIlrd
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.MediatorInitializerService
import io.cloudx.sdk.internal.mediator.MediatorReadinessRegistry
import io.cloudx.sdk.internal.nefta.CXNeftaApi
import io.cloudx.sdk.internal.nefta.CXNeftaRequestProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.nefta.CXNeftaStateRepository
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.realizedprice.SharedPrefsRealizedPriceStore
import io.cloudx.sdk.internal.remotelog.RemoteLogHandler
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.CrashTelemetryApi
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryApi
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.crash.CrashReportingService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.internal.toCloudXAdFormat

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Name of the file under the app's filesDir where undelivered telemetry events persist between
 * launches, one JSON line per event as written by PendingTelemetryEvent.toJsonLine.
 */
private const val PENDING_TELEMETRY_EVENTS_FILE = "cloudx_pending_telemetry_events.jsonl"

/**
 * The adapter and mediator services can be swapped in tests. probeScope is one IO scope held for
 * the object's lifetime, so DNS probes from the initial run and from later network changes all run
 * as its children.
 */
internal class InitializationService(
    @VisibleForTesting val adapterService: AdapterInitializerService = AdapterInitializerService(),
    @VisibleForTesting val mediatorInitializerService: MediatorInitializerService = MediatorInitializerService(),
    private val probeScope: CoroutineScope = ThreadUtils.createIOScope("BidderDnsProber"),
) {

    private val logger = CXLogger.forComponent("InitializationService")

    /**
     * A new BidderDnsProber is built on every call over the given store, launched from probeScope,
     * so a probe started by a network change writes into the same store as the first probe.
     */
    @VisibleForTesting
    internal suspend fun runProbe(
        store: BidderReachabilityStore,
        probeHosts: Map<AdNetwork, List<String>>,
    ) {
        BidderDnsProber(store = store, scope = probeScope).probe(probeHosts)
    }

    /**
     * Application context, privacy service, clock and config service are created before the try,
     * so a failure in them or in onConfigServiceCreated propagates without the cache wipe below.
     * Within the try, non-cancellation exceptions wipe the cached config before they are
     * re-thrown; returned failures are not handled here.
     */
    suspend fun initialize(
        context: Context,
        appKey: String,
        pluginVersion: String? = null,
        /** Invoked right after the ConfigService is constructed, before it resolves. */
        onConfigServiceCreated: (ConfigService) -> Unit = {},
        /** Invoked once the bid-token coalescer is constructed, before adapter init starts. */
        onBidTokenCoalescerCreated: (BidTokenCollectionCoalescer) -> Unit = {},
    ): CXResult<CXSdkContext> {
        // The !! throws a NullPointerException if the context has no application context; this
        // happens before any cache exists to wipe.
        val appContext = context.applicationContext!!
        val privacyService = PrivacyService(appContext)
        val trustedClock = TrustedClock()
        // The same TrustedClock instance is passed down to every telemetry tracker, so config
        // resolution and telemetry share one clock.
        val configService = ConfigService.create(appContext, appKey, pluginVersion, privacyService, trustedClock)
        // Callers get the service before resolveConfig runs, so they can hold it even if
        // initialization later fails or is cancelled.
        onConfigServiceCreated(configService)
        try {
            val deviceInfoProvider = DeviceInfoProvider.instance(appContext)
            return initialize(
                appContext, deviceInfoProvider, appKey, pluginVersion, trustedClock, configService,
                onBidTokenCoalescerCreated,
            )
        } catch (ex: CancellationException) {
            // Coroutine cancellation keeps propagating and keeps the cached config; only other
            // exceptions reach the wipe below.
            throw ex
        } catch (ex: Exception) {
            // Unexpected throw during init: wipe the cached config before re-throwing.
            // Cancellation is re-thrown above without wiping.
            runCatching { configService.wipeCache() }
            // runCatching around the wipe means a failing wipe cannot replace the original
            // exception that is re-thrown here.
            throw ex
        }
    }

    /**
     * Steps run in a fixed order: resolve config, set logging and test mode, start telemetry and
     * crash reporting, clean legacy files, start privacy forwarding, wire bid tokens, init
     * adapters and mediators, then build optional services and the ad factories. A config failure
     * returns before anything is started, and the cache is not wiped on that path.
     */
    private suspend fun initialize(
        appContext: Context,
        deviceInfoProvider: DeviceInfoProvider,
        appKey: String,
        pluginVersion: String? = null,
        trustedClock: TrustedClock,
        configService: ConfigService,
        onBidTokenCoalescerCreated: (BidTokenCollectionCoalescer) -> Unit = {},
    ): CXResult<CXSdkContext> {
        // Handlers are reset at the start, and again on adapter failure, so a remote log handler
        // added further down by one run does not carry over into the next.
        CXLogger.resetHandlers()
        logger.i("Starting SDK initialization with appKey: $appKey")

        // A failed resolution is returned as-is, before any tracker, crash handler or listener has
        // been created.
        val configResult = configService.resolveConfig()
        if (configResult is CXResult.Failure) {
            return configResult.error.toFailure()
        }
        val config = configResult.requireSuccess()
        val configPayload = config.configPayload

        // Apply verbose logging based on debug flag from deviceConfig
        if (config.deviceConfig.debug) {
            // LogcatHandler.minLevel is global state; nothing here lowers it again when debug is
            // false.
            LogcatHandler.minLevel = CloudXLogLevel.VERBOSE
            logger.d("Debug logging enabled via deviceConfig")
        }
        // Apply test mode based on deviceConfig.test: any non-zero value enables it.
        val testModeEnabled = config.deviceConfig.test != 0
        if (testModeEnabled) {
            // forceTestMode is read here only to appear in the log message.
            val forceTestMode = CXDebugConfig.forceTestMode
            logger.d("Test mode enabled via deviceConfig (test=${config.deviceConfig.test}, forceTestMode=$forceTestMode)")
        }
        // The provider closes over this run's value, so a later initialization replaces it with
        // that run's flag.
        AdRevenueDispatcher.setTestModeProvider { testModeEnabled }

        deviceInfoProvider.deviceInfo
        // One SDKBlockProvider feeds the event, metrics and remote log trackers, the arbiter
        // request provider and the bid signals provider; sdkBlock is a single snapshot built once
        // for the crash tracker.
        val sdkBlockProvider = SDKBlockProvider(appContext, pluginVersion = pluginVersion)
        val sdkBlock = sdkBlockProvider.create()

        // retryBaseDelaySeconds is converted to milliseconds, e.g. 2 seconds gives baseDelayMs
        // 2000, and the pending store is capped by maxPendingStoreSizeBytes from the same
        // telemetry config.
        val eventTracker = EventTelemetryTracker(
            sdkBlockProvider = sdkBlockProvider,
            configPayload = configPayload,
            endpoints = EventTelemetryEndpoints.create(config),
            api = EventTelemetryApi(
                context = appContext,
                appKey = appKey,
                maxRetries = config.telemetryEventsConfig.maxRetries,
                baseDelayMs = (config.telemetryEventsConfig.retryBaseDelaySeconds * 1000).toLong(),
            ),
            pendingEventStore = CXPendingEventStore(
                file = File(appContext.filesDir, PENDING_TELEMETRY_EVENTS_FILE),
                serialize = PendingTelemetryEvent::toJsonLine,
                deserialize = { PendingTelemetryEvent.fromJsonLine(it) },
                maxFileSizeBytes = config.telemetryEventsConfig.maxPendingStoreSizeBytes,
            ),
            trustedClock = trustedClock,
            oncePerAuctionEvents = config.telemetryEventsConfig.oncePerAuctionEvents,
        )
        // One session tracker is shared by the bid signals provider and all five ad-manager
        // factories.
        val sessionTracker = SessionMetricsTracker()

        // Events left in the pending file by earlier runs are retried before this run's init event
        // is tracked.
        eventTracker.retryPendingEvents()
        eventTracker.trackInit()

        val crashTracker = CrashTelemetryTracker.create(
            context = appContext,
            sdkBlock = sdkBlock,
            configPayload = configPayload,
            endpointUrl = config.sdkCrashEndpointUrl,
            api = CrashTelemetryApi(appContext, appKey),
            trustedClock = trustedClock,
        )
        val crashReportingService = CrashReportingService(crashTracker)
        // The SDK crash handler is registered first, then any crash saved by an earlier run is
        // sent through the same tracker.
        crashReportingService.registerSdkCrashHandler()
        crashReportingService.sendPendingCrash()

        val metricsTracker = MetricsTelemetryTracker(
            sdkBlockProvider = sdkBlockProvider,
            configPayload = configPayload,
            endpointUrl = config.sdkMetricsEndpointUrl,
            api = MetricsTelemetryApi(appContext, appKey),
            config = config.telemetryMetricsConfig,
            trustedClock = trustedClock,
        )
        // The metrics tracker is attached to the process-wide collector instance; it is also used
        // by the privacy forwarder, adapter and mediator init and the bid-token collector.
        TelemetryMetricsCollector.instance.attachTracker(metricsTracker)

        val remoteLogConfig = config.remoteLogConfig
        val sdkLogEndpointUrl = config.sdkLogEndpointUrl
        // Remote logging is added only when both the remote log config and its endpoint URL are
        // present; if either is null no RemoteLogHandler is registered.
        if (remoteLogConfig != null && sdkLogEndpointUrl != null) {
            val logTracker = RemoteLogTelemetryTracker(
                sdkBlockProvider = sdkBlockProvider,
                configPayload = configPayload,
                endpointUrl = sdkLogEndpointUrl,
                api = RemoteLogTelemetryApi(appContext, appKey),
                config = config.telemetryLogsConfig,
                trustedClock = trustedClock,
            )
            CXLogger.addHandler(RemoteLogHandler(remoteLogConfig, logTracker))
        }

        // Remove the legacy cloudx database and pending files if present.
        val legacyDatabase = appContext.getDatabasePath("cloudx")
        // The -shm, -wal and -journal companion files are removed only when the main database file
        // exists; File.delete returns false rather than throwing when a file is missing.
        if (legacyDatabase.exists()) {
            legacyDatabase.delete()
            File(legacyDatabase.path + "-shm").delete()
            File(legacyDatabase.path + "-wal").delete()
            File(legacyDatabase.path + "-journal").delete()
        }
        // These two pending files are deleted unconditionally on every run.
        File(appContext.filesDir, "cloudx_pending_winloss.jsonl").delete()
        File(appContext.filesDir, "cloudx_pending_tracking.jsonl").delete()

        // The forwarder gets the set of configured mediator names, so duplicate names collapse to
        // one entry. It starts listening and pushes the current privacy state once; on adapter
        // failure it is stopped, otherwise it is handed to CXSdkContext.
        val privacyForwarder = PrivacyForwarder(
            context = appContext,
            tracker = metricsTracker,
            mediatorNames = config.mediators.map { it.mediatorName }.toSet(),
        ).also {
            it.startListening()
            it.pushPrivacy()
        }

        // Adapter readiness drives the prefetcher, the extras collector and AdapterInitWaiter;
        // mediator readiness is only given to mediator init and the interstitial and rewarded
        // factories.
        val adapterReadiness = AdapterReadinessRegistry()
        val mediatorReadiness = MediatorReadinessRegistry()
        // The bidders and mediators actually initialized below come from this AppLovin-derived
        // config rather than directly from config.bidders and config.mediators.
        val appLovin = config.appLovinInitializationConfig()

        appLovin.diagnostics().forEach { logger.w(it) }
        // When the conflict flag is set, the ILRD tracker further down gets an empty set of
        // AppLovin auction placements.
        if (appLovin.hasAppLovinModeConflict) {
            logger.e("AppLovin Auction and Orchestrator are both referenced; disabling both modes")
        }

        // The collector is set on the seam during adapter init; the coalescer reads it from there.
        val bidTokenSeam = BidTokenWiringSeam()
        // Token max age is looked up per network, defaulting to 300,000 ms (five minutes) when the
        // network has no bidder config or no tokenMaxAgeMs.
        val bidTokenStore = BidTokenStore(
            maxAgeMsFor = { network -> config.bidders[network]?.tokenMaxAgeMs ?: 300_000L },
        )

        // Session-scope token target: the smallest ad-unit id per format, taken from the format
        // whose name sorts first.
        val sessionTokenTarget = config.adUnits.values
            .mapNotNull { unit -> unit.toAdType()?.let { it.toCloudXAdFormat() to unit.id } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, ids) -> ids.min() }
            .map { (format, adUnitId) -> adUnitId to format }
            .minByOrNull { it.second.name }

        // For sessionTokenTarget above, if format X has units "u7" and "u3" and format Y, whose
        // name sorts after X, has "u1", the target is ("u3", X); ids compare as strings, so "u10"
        // beats "u9", and the target is null when no unit maps to a format. The coalescer builds a
        // new InitializationServiceBidTokenCoalescer over the seam on each collection, so it sees
        // the seam's collector as it is at call time, and each collected bundle is stored in
        // bidTokenStore.
        val bidTokenCoalescer = BidTokenCollectionCoalescer(
            collectOne = { network, adFormat, adUnitId ->
                InitializationServiceBidTokenCoalescer(bidTokenSeam)(network, adFormat, adUnitId)
            },
            scope = ThreadUtils.createIOScope("BidTokenCollection"),
            onCollected = { network, adUnitId, adFormat, extrasBundle ->
                bidTokenStore.put(network, adUnitId, adFormat, extrasBundle)
            },
        ).also(onBidTokenCoalescerCreated)

        // Defaults to 1000 ms when a network has no bidder config or no timeout; the collector
        // uses this function for both its extras and batch timeouts.
        val extrasTimeoutMsFor: (AdNetwork) -> Long = { network ->
            config.bidders[network]?.bidRequestExtrasTimeoutMs ?: 1000L
        }

        // Gated by config.tokenRefillEnabled.
        val tokenRefiller = bidTokenRefiller(
            coalescer = bidTokenCoalescer,
            enabled = config.tokenRefillEnabled,
        )

        // Prefetches session-scope tokens for a network as soon as its adapter reports ready.
        val bidTokenPrefetcher = BidTokenPrefetcher(
            coalescer = bidTokenCoalescer,
            prefetchEnabled = config.tokenPrefetchEnabled,
            strategyFor = { network -> config.bidders[network]?.tokenStrategy ?: TokenStrategy.AFTER_INIT },
            backgroundTarget = { network ->
                if (network.bidTokenScope() == BidTokenScope.SESSION) sessionTokenTarget else null
            },
            hasFreshToken = { network, adUnitId, adFormat ->
                bidTokenStore.hasFresh(network, adUnitId, adFormat)
            },
        )
        // The listener is set before adapter init starts, so every readiness report made during
        // init reaches the prefetcher.
        adapterReadiness.setOnReadyListener { network -> bidTokenPrefetcher.onAdapterReady(network) }

        // Builds the bid-request extras collector once the adapters' extras providers are known.
        fun buildBidTokenCollector(
            extrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        ): AdapterBidRequestExtrasCollector = InitializationService.buildBidTokenCollector(
            config, appContext, adapterReadiness, metricsTracker, bidTokenStore, bidTokenCoalescer,
            tokenRefiller, extrasTimeoutMsFor, sessionTokenTarget, extrasProviders,
        )

        // Adapters and mediators initialize concurrently; the scope returns only after both
        // children end, and an exception thrown by either cancels the other and reaches the public
        // initialize, which wipes the cache.
        val (adapterFactories, mediatorFactories) = coroutineScope {
            val adapterDeferred = async {
                // onFactoriesResolved sets the seam's providers and then its collector, built from
                // the same provider map, before this call returns its factories.
                adapterService.resolveAndInitialize(
                    context = appContext,
                    bidders = appLovin.bidders,
                    metricsTelemetryTracker = metricsTracker,
                    eventTelemetryTracker = eventTracker,
                    readiness = adapterReadiness,
                    testMode = testModeEnabled,
                    onInitTriggered = bidTokenPrefetcher::onInitTriggered,
                    onFactoriesResolved = { factories ->
                        val extrasProviders = factories.adapterBidRequestExtrasProviders
                        bidTokenSeam.providers = extrasProviders
                        bidTokenSeam.collector = buildBidTokenCollector(extrasProviders)
                    },
                )
            }
            val mediatorDeferred = async {
                mediatorInitializerService.resolveAndInitialize(
                    context = appContext,
                    configuredMediators = appLovin.mediators,
                    readiness = mediatorReadiness,
                    testMode = testModeEnabled,
                    metricsTelemetryTracker = metricsTracker,
                    eventTelemetryTracker = eventTracker,
                )
            }
            // Only the adapter result is checked; the mediator deferred yields MediatorFactories
            // directly, so mediators can stop initialization only by throwing.
            val adapterResult = adapterDeferred.await()
            if (adapterResult is CXResult.Failure) {
                // cancelAndJoin waits until mediator init has finished cancelling, so no mediator
                // work is still running when the failure is returned.
                mediatorDeferred.cancelAndJoin()
                adapterResult to MediatorFactories.empty()
            } else {
                // On adapter success, initialization waits for mediators too, even if their init
                // takes longer.
                adapterResult to mediatorDeferred.await()
            }
        }
        // On adapter failure, the privacy listener is stopped, log handlers reset and the cached
        // config wiped before the failure is returned.
        if (adapterFactories is CXResult.Failure) {
            privacyForwarder.stopListening()
            CXLogger.resetHandlers()
            // No SDK context is handed out, so drop the cached config as well.
            configService.wipeCache()
            return adapterFactories
        }
        val adapterFactoriesValue = adapterFactories.requireSuccess()
        // Load real-price store + feed synchronously (SharedPreferences).
        val realPriceStore = SharedPrefsRealizedPriceStore.from(appContext)
        val realPriceFeed = RealizedPriceFeed(realPriceStore)

        // ILRD tracking exists only when an ad revenue endpoint is configured; otherwise
        // ilrdTracker is null in the returned context.
        val ilrdTracker = if (config.sdkAdRevenueEndpointUrl != null) {
            logger.i("adRevenue (ILRD) tracking enabled")
            // This one instance is both the PublisherReported provider in the map and the
            // publisherReportedIlrd argument, so both refer to the same object.
            val fallbackIlrd = PublisherReportedIlrd()
            IlrdTracker(
                ilrdService = IlrdService(
                    providers = mapOf(
                        IlrdProvider.Platform.AppLovin to ApplovinIlrd(appContext, config.accountName),
                        IlrdProvider.Platform.LevelPlay to LevelPlayIlrd(),
                        IlrdProvider.Platform.PublisherReported to fallbackIlrd,
                    ),
                ),
                eventTelemetryTracker = eventTracker,
                auctionResults = CXAdLoader.auctionResults,
                publisherReportedIlrd = fallbackIlrd,
                appLovinAuctionPlacements = if (appLovin.hasAppLovinModeConflict) emptySet() else config.appLovinAuctionPlacements(),
            )
        } else {
            null
        }

        // Nefta is built only when neftaInitUrl is present; a null service is passed to the
        // interstitial, app-open and rewarded factories and to the context.
        val neftaService = config.neftaInitUrl?.let { initUrl ->
            val stateRepository = CXNeftaStateRepository.create(appContext)
            val requestProvider = CXNeftaRequestProvider(appContext, config.country)
            val api = CXNeftaApi(appContext, initUrl)
            CXNeftaService(stateRepository, requestProvider, api)
        }

        val arbiterEndpointUrl = config.arbiterEndpointUrl
        // The arbiter is built only when an endpoint URL is configured and reuses the shared SDK
        // block provider, config payload and realized-price store.
        val arbiterService = if (arbiterEndpointUrl != null) {
            logger.i("Arbiter enabled: $arbiterEndpointUrl")
            ArbiterService(
                appKey = appKey,
                api = ArbiterApi(appContext, arbiterEndpointUrl, config.arbiterTimeoutMs),
                requestProvider = ArbiterRequestProvider(
                    sdkBlockProvider = sdkBlockProvider,
                    configPayloadToken = configPayload,
                    realizedPriceStore = realPriceStore,
                ),
            )
        } else null

        // The collector is set by the onFactoriesResolved callback during adapter init;
        // reaching here with it still null means adapter init succeeded without invoking that
        // callback, and requireNotNull throws, which the public initialize catches to wipe the
        // cached config.
        val extrasCollector = requireNotNull(bidTokenSeam.collector)

        // The store is created even when no probe hosts are configured; it then stays empty and is
        // still passed to the bid signals provider.
        val bidderReachabilityStore = BidderReachabilityStore()
        // Only bidders with non-null probeHosts are kept, e.g. bidder A with hosts and bidder B
        // with null give a map holding A alone.
        val probeHostsByNetwork = config.bidders
            .mapNotNull { (network, bidderConfig) -> bidderConfig.probeHosts?.let { network to it } }
            .toMap()

        // Probes run in probeScope, outside this coroutine, so initialize returns without waiting
        // for them.
        if (probeHostsByNetwork.isNotEmpty()) {
            // Initial probe, then re-runs on connectivity change via the watcher.
            probeScope.launch {
                runProbe(
                    store = bidderReachabilityStore,
                    probeHosts = probeHostsByNetwork
                )
            }
            // Re-probe when the network changes: cancel any running probe and clear the store first.
            NetworkChangeWatcher
                .forContext(appContext) {
                    // cancelChildren stops running probes but leaves probeScope active, so the
                    // launch below can still start a new probe.
                    probeScope.coroutineContext.cancelChildren()
                    // Clearing before re-probing drops results measured on the previous network.
                    bidderReachabilityStore.clear()
                    probeScope.launch {
                        runProbe(
                            store = bidderReachabilityStore,
                            probeHosts = probeHostsByNetwork
                        )
                    }
                }.start()
        }

        // The extras collector checked non-null above, the reachability store and the
        // realized-price store meet here, and this single provider is shared by all five
        // ad-manager factories.
        val bidSignalsProvider = BidSignalsProvider(
            sessionMetricsTracker = sessionTracker,
            sdkBlockProvider = sdkBlockProvider,
            adapterBidRequestExtrasCollector = extrasCollector,
            configPayloadToken = configPayload,
            deviceInfoProvider = DeviceInfoProvider.instance(appContext),
            advertisingIdProvider = AdvertisingIdProvider.instance(appContext),
            realizedPriceStore = realPriceStore,
            bidderReachabilityStore = bidderReachabilityStore,
        )

        // Each awaitAdapterInitConcluded call builds a new AdapterInitWaiter over the shared
        // adapter readiness registry.
        val adFactories = createAdFactories(
            context = appContext,
            appKey = appKey,
            config = config,
            adapterFactories = adapterFactoriesValue,
            mediatorFactories = mediatorFactories,
            mediatorReadiness = mediatorReadiness,
            sessionMetricsTracker = sessionTracker,
            eventTracker = eventTracker,
            metricsTracker = metricsTracker,
            bidSignalsProvider = bidSignalsProvider,
            bidTokenRefiller = tokenRefiller,
            neftaService = neftaService,
            realPriceFeed = realPriceFeed,
            awaitAdapterInitConcluded = { network -> AdapterInitWaiter(adapterReadiness).await(network) },
        )

        // A context is only built after config and adapter init both succeed; the coalescer placed
        // in it is the same one given to onBidTokenCoalescerCreated.
        return CXSdkContext(
            config = config,
            configService = configService,
            adViewManagerFactory = adFactories.adView,
            interstitialManagerFactory = adFactories.interstitial,
            appOpenManagerFactory = adFactories.appOpen,
            rewardedManagerFactory = adFactories.rewarded,
            nativeManagerFactory = adFactories.native,
            eventTelemetryTracker = eventTracker,
            metricsTelemetryTracker = metricsTracker,
            privacyForwarder = privacyForwarder,
            arbiterService = arbiterService,
            ilrdTracker = ilrdTracker,
            realizedPriceStore = realPriceStore,
            realizedPriceFeed = realPriceFeed,
            neftaService = neftaService,
            bidTokenCoalescer = bidTokenCoalescer,
        ).toSuccess()
    }

    /**
     * Every factory gets the same trackers, bid signals provider, refiller and price feed. Only
     * interstitial and rewarded also receive mediator factories and readiness, Nefta goes to
     * interstitial, app-open and rewarded, and the ad-view factory is the only one built without a
     * context.
     */
    private fun createAdFactories(
        context: Context,
        appKey: String,
        config: Config,
        adapterFactories: AdapterFactories,
        mediatorFactories: MediatorFactories,
        mediatorReadiness: MediatorReadinessRegistry,
        sessionMetricsTracker: SessionMetricsTracker,
        eventTracker: EventTelemetryTracker,
        metricsTracker: MetricsTelemetryTracker,
        bidSignalsProvider: BidSignalsProvider,
        bidTokenRefiller: BidTokenRefiller,
        neftaService: CXNeftaService?,
        realPriceFeed: RealizedPriceFeed,
        awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    ): AdManagerFactories {
        // Arguments are positional, so their order must follow the declaration order of
        // AdManagerFactories.
        return AdManagerFactories(
            AdViewManagerFactory(
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTracker,
                metricsTelemetryTracker = metricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                bidTokenRefiller = bidTokenRefiller,
                realizedPriceFeed = realPriceFeed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
            ),
            InterstitialManagerFactory(
                context = context,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTracker,
                metricsTelemetryTracker = metricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                mediatorFactories = mediatorFactories,
                mediatorReadiness = mediatorReadiness,
                bidTokenRefiller = bidTokenRefiller,
                realizedPriceFeed = realPriceFeed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                neftaService = neftaService,
            ),
            AppOpenManagerFactory(
                context = context,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTracker,
                metricsTelemetryTracker = metricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                bidTokenRefiller = bidTokenRefiller,
                realizedPriceFeed = realPriceFeed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                neftaService = neftaService,
            ),
            RewardedManagerFactory(
                context = context,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTracker,
                metricsTelemetryTracker = metricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                mediatorFactories = mediatorFactories,
                mediatorReadiness = mediatorReadiness,
                bidTokenRefiller = bidTokenRefiller,
                realizedPriceFeed = realPriceFeed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                neftaService = neftaService,
            ),
            NativeManagerFactory(
                context = context,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTracker,
                metricsTelemetryTracker = metricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                bidTokenRefiller = bidTokenRefiller,
                realizedPriceFeed = realPriceFeed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
            ),
        )
    }

    /**
     * Bundles the five format factories so createAdFactories can return them together for
     * CXSdkContext.
     */
    private data class AdManagerFactories(
        val adView: AdViewManagerFactory,
        val interstitial: InterstitialManagerFactory,
        val appOpen: AppOpenManagerFactory,
        val rewarded: RewardedManagerFactory,
        val native: NativeManagerFactory,
    )

    /**
     * buildBidTokenCollector is built from the arguments alone, so it can be called outside an
     * initialization run. Timeouts and init data come from config.bidders, the token strategy
     * falls back to AFTER_INIT just as the prefetcher's does, one timeout function serves as both
     * the extras and the batch timeout, and sessionTokenTarget is wrapped in a lambda that always
     * returns the value passed in.
     */
    companion object {
        /**
         * Builds the bid-request extras collector over [factories], the extras providers of the
         * adapters that initialization resolved.
         */
        internal fun buildBidTokenCollector(
            config: Config,
            appContext: Context,
            adapterReadiness: AdapterReadinessRegistry,
            metricsTelemetryTracker: MetricsTelemetryTracker,
            bidTokenStore: BidTokenStore,
            bidTokenCoalescer: BidTokenCollectionCoalescer,
            bidTokenRefiller: BidTokenRefiller,
            extrasTimeoutMsOverrideFor: (AdNetwork) -> Long,
            sessionTokenTarget: Pair<String, CloudXAdFormat>?,
            factories: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        ): AdapterBidRequestExtrasCollector = AdapterBidRequestExtrasCollector(
            context = appContext,
            providers = factories,
            readiness = adapterReadiness,
            bidderInitData = config.bidders.mapValues { it.value.initData },
            timeoutsMs = config.bidders.mapValues { it.value.bidRequestExtrasTimeoutMs },
            metricsTelemetryTracker = metricsTelemetryTracker,
            store = bidTokenStore,
            coalescer = bidTokenCoalescer,
            abandonedTakeRefiller = bidTokenRefiller,
            strategyFor = { network -> config.bidders[network]?.tokenStrategy ?: TokenStrategy.AFTER_INIT },
            extrasTimeoutMsFor = extrasTimeoutMsOverrideFor,
            batchTimeoutMsFor = extrasTimeoutMsOverrideFor,
            sessionTokenTarget = { sessionTokenTarget },
        )
    }
}
