package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.FillInventoryFlushHooks
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.connector.AdRevenueConnectorResolver
import io.cloudx.sdk.internal.connector.IntegrationTelemetryResolver
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import java.util.concurrent.CancellationException
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// SDK singleton per process: reuses the existing SDK if already initialized
// Ensures SDK is initialized only once per process: thread-safe
internal class CXSdk(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CXSdk"),
    private val initService: InitializationService = InitializationService(),
    private val telemetryMetricsCollector: TelemetryMetricsCollector =
        TelemetryMetricsCollector.instance,
    private val ioDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
    private val mainDispatcher: CoroutineDispatcher = ThreadUtils.MainDispatcher,
) {

    private val logger = CXLogger.forComponent("CXSdk")

    /**
     * Keeps the SDK initialization flow single-flight. [InitializationState] tells
     * public APIs the broad lifecycle, while this mutex keeps initialization runs
     * mutually exclusive.
     */
    private val initMutex = Mutex()

    private val _initState = MutableStateFlow<InitializationState>(InitializationState.Uninitialized)
    val initState: StateFlow<InitializationState> = _initState.asStateFlow()

    /** Returns the SDK context if initialized, null otherwise. */
    val sdkContext: CXSdkContext? get() = (initState.value as? InitializationState.Initialized)?.sdkContext

    /**
     * Initializes the SDK.
     *
     * Within a process, the SDK runs initialization at most once:
     * - Initializes once and reuses this initialization until [deinitialize] is called.
     * - Call [deinitialize] first to reconfigure the SDK.
     *
     * Thread-safe for concurrent calls: multiple threads may call
     * [initialize], but only the single new request performs initialization; others:
     * 1) reuse an existing initialization if the SDK is already initialized,
     * 2) or join an in-flight initialization request.
     * If a caller joins an in-flight request, it is notified upon completion. If that
     * init fails and state is reset, a joined caller restarts initialization.
     *
     * Initialization in progress:
     * - Joins an in-flight initialization request.
     *
     * Using a listener to await success or failure is more reliable than checking
     * [initState].
     *
     * @param configuration Initialization configuration (app key and plugin metadata).
     * @param listener Invoked once [initState] leaves the initialization phase: with
     *   success, when state becomes [InitializationState.Initialized]; with failure,
     *   when state returns to [InitializationState.Uninitialized].
     *
     * @see initState
     * @see deinitialize
     */
    fun initialize(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        val appContext = context.applicationContext
        // Kick off device-signal caching on the initializing thread so the signals
        // are already warm by bid time.
        warmUpDeviceSignals(appContext)

        // Atomically check and set initializing: that is, this call won the CAS
        // from Uninitialized → Initializing.
        val isOurInitialization = _initState.compareAndSet(
            InitializationState.Uninitialized,
            InitializationState.Initializing,
        )

        scope.launch {
            // The losing caller still gets its own coroutine, so its listener is notified exactly
            // once when the winner finishes, not synchronously here.
            if (!isOurInitialization) {
                // Another initialization is in flight or already done: await it, or
                // restart if the state was reset
                awaitOrRestartInitialization(context.applicationContext, configuration, listener)
                return@launch
            }

            // Not initialized: lock and perform init
            initMutex.withLock {
                // The CAS already makes this caller the only one in Initializing, but the mutex
                // still serializes it against a restart started after a deinitialize-and-reinit
                // race.
                performInitialization(context.applicationContext, configuration, listener)
            }
        }
    }

    /**
     * Waits for an already in-flight initialization to complete, or restarts if state was reset.
     *
     * This handles the case where:
     * - Another [initialize] call already set state to [InitializationState.Initializing]
     * - We should wait for that initialization to complete rather than starting a new one
     * - OR if [deinitialize] was called, restart initialization
     */
    private tailrec suspend fun awaitOrRestartInitialization(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        // Wait until we're no longer in Initializing state
        val finalState = initState.first { it !is InitializationState.Initializing }

        // Each recursion is a tail call, so tailrec turns repeated reset-and-wait cycles into a
        // loop instead of growing the stack.
        when (finalState) {
            is InitializationState.Initialized -> {
                // Success: the winning initialization completed. Join success.
                notifyListener { listener?.onInitialized(CXSdkConfiguration) }
            }

            // Reached when the winner failed or deinitialize ran; this caller then competes by CAS
            // to become the new initializer, with its own configuration and listener.
            InitializationState.Uninitialized -> {
                // State was reset: restart the initialization. [initMutex] serializes
                // this against other initialization runs.
                if (_initState.compareAndSet(
                        InitializationState.Uninitialized,
                        InitializationState.Initializing,
                    )) {
                    // Exactly one restarter wins this CAS; the others recurse and wait on the new
                    // Initializing run.
                    logger.i("Restarting initialization after state reset")
                    initMutex.withLock {
                        performInitialization(context, configuration, listener)
                    }
                } else {
                    // Another caller claimed the restart: wait for it.
                    awaitOrRestartInitialization(context, configuration, listener)
                }
            }

            // Unreachable because first() filters out Initializing; kept so the when stays
            // exhaustive over the sealed states.
            InitializationState.Initializing -> {
                // Should not reach here due to [first] predicate, but handle anyway
                // by recursing (will eventually resolve).
                awaitOrRestartInitialization(context, configuration, listener)
            }
        }
    }

    /**
     * Kicks off device-signal caches on the calling thread before init is
     * scheduled off the caller, so they are already warm by bid time.
     */
    private fun warmUpDeviceSignals(appContext: Context) {
        CXDeviceSignalWarmUp.warmAll(appContext)
    }

    // Must be called while initMutex is held
    private suspend fun performInitialization(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        // Input validation
        if (configuration.appKey.isBlank()) {
            // A blank key fails before initGeneration is bumped and before any telemetry is
            // tracked, so no sdk_init metric is emitted for it.
            logger.e("App key is blank or empty")
            // State was set to Initializing by the caller's CAS, so it must be returned to
            // Uninitialized here or every later initialize would wait forever in
            // awaitOrRestartInitialization.
            _initState.value = InitializationState.Uninitialized
            notifyListener {
                listener?.onInitializationFailed(CloudXErrorCode.INVALID_APP_KEY.toCloudXError())
            }
            return
        }

        // Generation captured under initMutex. [deinitialize] bumps [initGeneration]
        // to invalidate this init if it's torn down while in flight.
        val generation = ++initGeneration
        // Declared as vals without initializers so the compiler proves both are assigned on every
        // path that reaches the generation check; the catch branch always rethrows.
        val initResult: CXResult<CXSdkContext>
        val elapsedMs: Long
        try {
            // Elapsed time covers only initializeSdkContext, so the sdk_init metric excludes
            // validation, listener delivery and connector resolution.
            val timed = measureTimedValue { initializeSdkContext(context, configuration) }
            initResult = timed.value
            elapsedMs = timed.duration.inWholeMilliseconds
        } catch (e: CancellationException) {
            // [initializeSdkContext] catches Exception but rethrows CancellationException,
            // e.g. when [deinitialize] cancels the scope mid-flight. Reset state only if
            // no newer init/deinit has happened since this init started.
            if (generation == initGeneration) {
                _initState.value = InitializationState.Uninitialized
            }
            // Rethrowing keeps cancellation flowing to the launching coroutine in scope;
            // swallowing it would fall through to the stale-result check with no initResult
            // assigned.
            throw e
        }

        // If SDK was deinitialized while this init was in flight, discard the result:
        // do not flip state to [InitializationState.Initialized] or notify listeners.
        // The freshly created [BidTokenCollectionCoalescer] (if any) must still be
        // cancelled so it does not leak: nothing else holds it once [CXSdk] drops
        // its reference.
        if (generation != initGeneration) {
            // Stale results are only logged: state and listeners already belong to whatever ran
            // after deinitialize, and this run's listener is never notified.
            val outcome = if (initResult.isSuccess) "success" else "failure"
            logger.i("Discarding stale initialization $outcome (generation $generation, current $initGeneration)")
            // Only the coalescer is released here; activeConfigService set by this stale run stays
            // referenced until the next deinitialize or init overwrites it.
            releaseBidTokenCoalescer()
            return
        }

        // Track sdk_init event
        trackSdkInit(elapsedMs, initResult.failureOrNull())

        when (initResult) {
            is CXResult.Success -> {
                val sdkContext = initResult.value
                logger.i("CloudX SDK initialization succeeded in ${elapsedMs}ms")

                // Set state to Initialized before notifying listener.
                _initState.value = InitializationState.Initialized(sdkContext)

                // Notify listener
                notifyListener { listener?.onInitialized(CXSdkConfiguration) }

                // Start the fill-inventory flush hooks. Non-suspend: the hooks manage
                // their own work, so this does not block init.
                val flushHooks = FillInventoryFlushHooks(context).also { it.start() }
                // Assigned only after start() so deinitialize never stops a hooks object that was
                // not started; a second successful init without deinitialize would overwrite the
                // previous hooks without stopping them.
                fillInventoryFlushHooks = flushHooks

                // Start background refresh of remote config.
                activeConfigService?.startBackgroundRefresh()

                // Resolve ad-revenue connectors and integration telemetry off the main
                // thread, after the listener is notified.
                withContext(ioDispatcher) {
                    // Runs after state is Initialized and the listener fired, so a failure here
                    // propagates out of the launch without changing initState.
                    AdRevenueConnectorResolver.resolveAndRegister(tracker = sdkContext.metricsTelemetryTracker)
                    IntegrationTelemetryResolver.resolveAndAttach(sdkContext.eventTelemetryTracker)
                }
            }

            is CXResult.Failure -> {
                val error = initResult.error
                logger.e("CloudX SDK initialization failed: ${error.formattedMessage}", error.cause)

                // Reset state back to Uninitialized for retry
                _initState.value = InitializationState.Uninitialized
                // Cancel the coalescer created by the failed init so it doesn't leak.
                releaseBidTokenCoalescer()

                // Notify listener AFTER state is reset so listener can retry correctly.
                notifyListener { listener?.onInitializationFailed(error) }
            }
        }
    }

    /** Delivers a listener callback on the main thread. */
    private suspend fun notifyListener(block: () -> Unit) = withContext(mainDispatcher) { block() }

    /**
     * Result of initializing SDK context. [CancellationException] is rethrown rather
     * than converted: structured-concurrency semantics require it to propagate,
     * and silently converting it to a [CXResult.Failure] would emit a misleading
     * "initialization failed" for a cancelled flow.
     */
    private suspend fun initializeSdkContext(
        context: Context,
        configuration: CloudXInitializationConfiguration,
    ): CXResult<CXSdkContext> {
        return try {
            withContext(ioDispatcher) {
                initService.initialize(
                    context = context,
                    appKey = configuration.appKey,
                    pluginVersion = configuration.pluginVersion,
                    onConfigServiceCreated = { configService ->
                        this@CXSdk.activeConfigService = configService
                    },
                    onBidTokenCoalescerCreated = { coalescer ->
                        this@CXSdk.activeBidTokenCoalescer = coalescer
                    },
                )
            }
        } catch (ce: CancellationException) {
            // Listed before the Exception catch because CancellationException is an Exception and
            // would otherwise be converted to a failure result.
            throw ce
        } catch (e: Exception) {
            // Any other exception becomes a Failure, which performInitialization maps to
            // Uninitialized and onInitializationFailed.
            e.toCloudXError().toFailure()
        }
    }

    private fun trackSdkInit(durationMs: Long, error: CloudXError? = null) {
        telemetryMetricsCollector.track(
            TelemetryMetric.SdkInit(durationMs, error?.toTelemetryError())
        )
    }

    /**
     * Deinitializes the SDK and resets to a fresh state.
     *
     * Cancels any in-flight [initialize] coroutine if still running in background:
     * when initialization completes, it will see the `generation` mismatch and
     * discard its result.
     */
    fun deinitialize() {
        logger.i("Deinitializing SDK")

        // Invalidate any in-flight [initialize] coroutine. When it eventually wakes,
        // its `generation` check will diverge and it will discard its own
        // [BidTokenCollectionCoalescer] instead of publishing it.
        initGeneration++
        // Cancel all in-flight coroutines launched in [scope], without cancelling
        // the scope itself.
        scope.coroutineContext.cancelChildren()

        // Cancel pending device-signal warm-up work.
        CXDeviceSignalWarmUp.cancelPending()

        // Cancel the config service before clearing the reference below, so it
        // doesn't outlive the SDK session.
        activeConfigService?.cancel()
        // Also cancel the config service held by the current SDK context.
        sdkContext?.configService?.cancel()

        // Cancel the context's Nefta service before the state is reset below.
        sdkContext?.neftaService?.cancel()

        // Release the bid-token coalescer captured during init.
        releaseBidTokenCoalescer()

        // Cancel the coalescer held by the current SDK context.
        sdkContext?.bidTokenCoalescer?.cancel()

        // Reset [CXLogger]'s registered handlers.
        CXLogger.resetHandlers()

        // Stop the metrics tracker so any subsequent `track(...)` is a no-op.
        sdkContext?.metricsTelemetryTracker?.stop()
        // Stop the ILRD tracker: same teardown reasoning as [metricsTelemetryTracker].
        sdkContext?.ilrdTracker?.stop()
        // Detach the metrics collector's tracker reference so any subsequent
        // `track(...)` is a no-op instead of reaching the now-stopped tracker.
        telemetryMetricsCollector.detachTracker()

        // Stop forwarding privacy changes.
        sdkContext?.privacyForwarder?.stopListening()

        // Drop manual privacy overrides so a re-init starts clean.
        ManualPrivacyState.clear()

        // Stopped and cleared so a re-init creates fresh hooks rather than running two sets.
        fillInventoryFlushHooks?.stop()
        fillInventoryFlushHooks = null

        // Reset the slot/load coordinator map so re-init registers fresh.
        AdUnitCoordinators.clearAll()

        // Reset state to allow re-initialization.
        _initState.value = InitializationState.Uninitialized
        activeConfigService = null
    }

    /**
     * Cancels the [BidTokenCollectionCoalescer] captured during init, if any, and
     * drops the reference.
     */
    private fun releaseBidTokenCoalescer() {
        // Null-safe so repeated calls from failure, stale and deinitialize paths are harmless.
        activeBidTokenCoalescer?.cancel()
        activeBidTokenCoalescer = null
    }

    companion object {
        /**
         * Kotlin lazy uses synchronized initialization by default, so concurrent first access
         * creates one instance.
         */
        private val _instance = lazy { CXSdk() }

        /**
         * Thread-safe reference to the SDK. Accessing it for the
         * first time lazily creates the private
         * singleton `CXSdk` instance.
         */
        val instance: CXSdk get() = _instance.value

        /**
         * Returns the existing [CXSdk] singleton, or null if
         * it has never been touched. Use this on teardown paths so a deinitialize
         * call does not lazily materialize a fresh, never-initialized SDK object just
         * to reset it.
         */
        internal val instanceOrNull: CXSdk? get() = if (_instance.isInitialized()) _instance.value else null
    }

    /**
     * The config service created by the current init. Reassigned on each
     * initialization; cancelled by [deinitialize] so it doesn't outlive the SDK
     * session.
     */
    @Volatile
    private var activeConfigService: ConfigService? = null

    /**
     * The [BidTokenCollectionCoalescer] owned by the current live init. Captured via
     * [InitializationService.initialize]'s coalescer callback so discarded-stale-init
     * paths can cancel the coalescer before the reference is overwritten by a
     * retry. Cleared by [releaseBidTokenCoalescer] in [deinitialize] and failed-init.
     */
    @Volatile
    private var activeBidTokenCoalescer: BidTokenCollectionCoalescer? = null

    /**
     * The [FillInventoryFlushHooks] owned by the current live init. Created in the
     * success branch of [performInitialization]; stopped by [deinitialize] so it
     * does not outlive the SDK session.
     */
    @Volatile
    private var fillInventoryFlushHooks: FillInventoryFlushHooks? = null

    /**
     * Monotonic counter incremented by each [performInitialization] run and by
     * [deinitialize]. If it diverges by the time an in-flight init completes,
     * [performInitialization] discards its result (does not update [_initState]
     * or keep [activeBidTokenCoalescer]).
     */
    @Volatile
    private var initGeneration: Long = 0L
}
