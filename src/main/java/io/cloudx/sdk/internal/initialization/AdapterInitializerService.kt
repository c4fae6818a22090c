/*
 * Resolves adapter factories for the configured bidders and starts each adapter's initialization,
 * recording progress in an AdapterReadinessRegistry and in telemetry. resolveAndInitialize
 * resolves the factories on the IO context and hands them to the caller. It then calls
 * initializeAdapters, which creates one async per bidder that has an initializer. Each of these
 * marks the network started, launches the real init in backgroundScope and waits on a
 * CompletableDeferred against a soft deadline that only emits telemetry. awaitAdapterInit turns
 * the adapter's listener callbacks into a suspend result on the thread the initializer asks for,
 * and trackAdapterInit reports the outcome. The caller resumes once every non-ON_INIT_START
 * adapter has finished or passed its soft deadline.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.time.TimeSource

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Service responsible for initializing bidder adapters.
 */
internal class AdapterInitializerService(
    private val adapterResolver: AdapterFactoryResolver = AdapterFactoryResolver(),
    private val backgroundScope: CoroutineScope = ThreadUtils.createIOScope("AdapterInitializerService"),
    private val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance
) {

    private val logger = CXLogger.forComponent("AdapterInitializerService")

    /**
     * Resolves adapter factories for the given bidders and initializes their adapters in parallel.
     *
     * Each adapter's init runs in the background scope. Its soft deadline
     * ([Config.Bidder.softInitTimeoutMs]) starts when that adapter's init is triggered and only
     * reports telemetry; the init itself is never cancelled. Adapters using
     * [TokenStrategy.ON_INIT_START] don't hold up this call.
     */
    suspend fun resolveAndInitialize(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        readiness: AdapterReadinessRegistry,
        testMode: Boolean,
        /** Invoked once with the resolved factories (factories map), before adapter inits start. */
        onFactoriesResolved: ((AdapterFactories) -> Unit)? = null,
        /** Invoked right after an adapter is marked as started in [readiness]. */
        onInitTriggered: ((AdNetwork) -> Unit)? = null
    ): CXResult<AdapterFactories> {

        // A Failure here is returned unchanged before any callback fires or any adapter is marked
        // started, so readiness stays untouched.
        val factoriesResult = withIOContext {
            adapterResolver.resolveAdapterFactories(bidders.keys, metricsTelemetryTracker)
        }
        if (factoriesResult is CXResult.Failure) return factoriesResult
        val adapterFactories = factoriesResult.requireSuccess()
        // This runs before any markStarted call, so the callback always sees the factories before
        // any adapter init begins.
        onFactoriesResolved?.invoke(adapterFactories)

        // Only initializers whose network appears in bidders are counted. For example, with three
        // bidders of which two have initializers, the count is 2, even if the factories hold extra
        // initializers for unconfigured networks.
        val initializerCount = adapterFactories.initializers.count { it.key in bidders }
        // The elapsed time measured from here ends when initializeAdapters returns. That point
        // comes after gated adapters finish or pass their soft deadline, so it does not cover the
        // full duration of ON_INIT_START adapters.
        val allInitStart = TimeSource.Monotonic.markNow()

        initializeAdapters(context, bidders, adapterFactories, metricsTelemetryTracker, eventTelemetryTracker, readiness, testMode, onInitTriggered)

        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterInitAll(
                allInitStart.elapsedNow().inWholeMilliseconds,
                initializerCount
            )
        )

        return adapterFactories.toSuccess()
    }

    private suspend fun initializeAdapters(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        factories: AdapterFactories,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        readiness: AdapterReadinessRegistry,
        testMode: Boolean,
        onInitTriggered: ((AdNetwork) -> Unit)?
    ) {
        val initializers = factories.initializers
        logger.i("Initializing adapters for: ${bidders.keys.map { it.networkName }.sorted().joinToString()}")

        // A network missing from bidders falls back to AFTER_INIT, which means the caller waits on
        // it.
        val strategyFor: (AdNetwork) -> TokenStrategy = { network ->
            bidders[network]?.tokenStrategy ?: TokenStrategy.AFTER_INIT
        }

        // coroutineScope waits for the async children only; work launched in backgroundScope is
        // not a child, so it can outlive this call and its cancellation.
        coroutineScope {
            val deferreds = bidders.map { bidderCfg ->
                val adNetwork = bidderCfg.key
                val initializer = initializers[adNetwork]
                // Bidders without an initializer produce null, are dropped by filterNotNull below
                // and are never marked in readiness.
                if (initializer == null) {
                    logger.w("No initializer found for $adNetwork")
                    return@map null
                }

                async {
                    val start = TimeSource.Monotonic.markNow()
                    val softTimeoutMs = bidderCfg.value.softInitTimeoutMs
                    logger.i("Initializing adapter for $adNetwork (softTimeoutMs=$softTimeoutMs)")

                    // Completed once the adapter's init has finished, successfully or not.
                    val gateReleased = CompletableDeferred<Unit>()
                    // Marking started before the launch means inProgress can see this network as
                    // soon as this line runs, and onInitTriggered observes the started state.
                    readiness.markStarted(adNetwork)
                    onInitTriggered?.invoke(adNetwork)

                    // The init runs in backgroundScope, so cancelling resolveAndInitialize does
                    // not cancel the adapter's init; the soft deadline only decides how long the
                    // caller waits.
                    backgroundScope.launch {
                        val result = awaitAdapterInit(initializer, context, bidderCfg.value.initData, testMode, adNetwork)
                        // Readiness is updated before telemetry and before the gate is released,
                        // so any waiter woken by the gate already sees the final ready or failed
                        // state.
                        when (result) {
                            is CXResult.Success -> readiness.markReady(adNetwork)
                            is CXResult.Failure -> readiness.markFailed(adNetwork)
                        }
                        val error = result.failureOrNull()
                        if (error != null) {
                            logger.e("Failed to initialize adapter for $adNetwork: ${error.formattedMessage}", error.cause)
                        }

                        trackAdapterInit(
                            metricsTelemetryTracker = metricsTelemetryTracker,
                            eventTelemetryTracker = eventTelemetryTracker,
                            error = error,
                            adNetwork = adNetwork,
                            durationMs = start.elapsedNow().inWholeMilliseconds
                        )
                        // Completing the gate makes the gateReleased clause of the select in
                        // watchSoftDeadline win, unless the timeout clause was already chosen.
                        gateReleased.complete(Unit)
                    }

                    // Waits for the init to finish; when the soft deadline passes first, a
                    // telemetry metric is reported and the init keeps running.
                    val watchSoftDeadline: suspend () -> Unit = {
                        select<Unit> {
                            gateReleased.onAwait { }
                            onTimeout(softTimeoutMs) {
                                // The metadata may be null, in which case every version field in
                                // the metric is null.
                                val meta = adapterMetadataResolver.metadataFor(adNetwork)
                                metricsTelemetryTracker.track(
                                    TelemetryMetric.AdapterInitSoftTimeout(
                                        adNetwork = adNetwork.networkName,
                                        duration = softTimeoutMs,
                                        adapterVersion = meta?.adapterVersion,
                                        networkSdkVersion = meta?.networkSdkVersion,
                                        minimumSdkVersion = meta?.minimumSdkVersion,
                                        adapterApiVersion = meta?.adapterApiVersion,
                                    )
                                )
                            }
                        }
                    }

                    // For ON_INIT_START the soft-deadline watch moves into backgroundScope, so the
                    // timeout metric is still reported while this async returns at once and does
                    // not hold up awaitAll.
                    if (strategyFor(adNetwork) == TokenStrategy.ON_INIT_START) {
                        logger.i("$adNetwork is onInitStart, not gating SDK init on its adapter")
                        backgroundScope.launch { watchSoftDeadline() }
                        return@async
                    }
                    watchSoftDeadline()
                }
            }

            // This returns when every gated adapter has either finished or passed its soft
            // deadline; timed-out inits keep running in backgroundScope.
            deferreds.filterNotNull().awaitAll()

            // Networks the registry still reports in progress are split by strategy. In-flight
            // ON_INIT_START adapters are expected and only logged at info level, while in-flight
            // AFTER_INIT adapters are past their soft deadline and get a warning.
            val stillInFlight = readiness.inProgress()
            val (onInitStart, afterInit) = stillInFlight.partition {
                strategyFor(it) == TokenStrategy.ON_INIT_START
            }
            if (onInitStart.isNotEmpty()) {
                logger.i("Init complete; onInitStart adapters still initializing: ${onInitStart.map { it.networkName }.sorted().joinToString()}")
            }
            if (afterInit.isNotEmpty()) {
                logger.w("Init complete; afterInit adapters still initializing past soft deadline: ${afterInit.map { it.networkName }.sorted().joinToString()}")
            }
        }
    }

    private suspend fun awaitAdapterInit(
        initializer: CloudXAdapterInitializer,
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        adNetwork: AdNetwork
    ): CXResult<Unit> {

        // The suspend lambda is built first and then invoked inside the dispatcher context chosen
        // by initThreadRequirement below.
        return suspend {
            suspendCancellableCoroutine { cont ->
                val initParams = AdapterParamsFactory.createInitParams(
                    context,
                    serverExtras,
                    testMode,
                    object : CloudXAdapterInitListener {
                        override fun onInitialized() {

                            // The isActive check means only the first of the success callback, the
                            // failure callback or a thrown exception resumes the continuation;
                            // later signals are ignored instead of raising an error from a double
                            // resume.
                            if (cont.isActive) cont.resume(Unit.toSuccess())
                        }

                        override fun onInitializationFailed(error: CloudXError) {

                            if (cont.isActive) cont.resume(CXResult.Failure(error))
                        }
                    },
                    "${adNetwork}AdapterInitializer"
                )

                // CancellationException is rethrown so cancellation keeps propagating, while any
                // other exception thrown by initialize becomes a Failure result.
                try {
                    initializer.initialize(initParams)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {

                    if (cont.isActive) cont.resume(e.toCloudXError().toFailure())
                }
            }
        }
            .let {
                // MAIN runs the init on the main context and BACKGROUND on the IO context; any
                // other value runs it in the current context, which here is backgroundScope's
                // coroutine.
                when (initializer.initThreadRequirement) {
                    CloudXAdapterThreadRequirement.MAIN -> withMainContext { it() }
                    CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { it() }
                    else -> it()
                }
            }
    }

    private fun trackAdapterInit(
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        adNetwork: AdNetwork,
        durationMs: Long,
        error: CloudXError?
    ) {
        // Version fields come from the metadata resolver and are null when it has nothing for this
        // network.
        val meta = adapterMetadataResolver.metadataFor(adNetwork)
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterInit(
                adNetwork = adNetwork.networkName,
                duration = durationMs,
                error = error?.toTelemetryError(),
                adapterVersion = meta?.adapterVersion,
                networkSdkVersion = meta?.networkSdkVersion,
                minimumSdkVersion = meta?.minimumSdkVersion,
                adapterApiVersion = meta?.adapterApiVersion,
            )
        )

        // Track Error event
        if (error != null) {
            // The error event is sent only on failure, in addition to the metric; its details
            // carry the cause's stack trace, or null when the error has no cause.
            eventTelemetryTracker.trackError(
                message = "Adapter initialization failed: ${adNetwork.networkName} - ${error.formattedMessage}",
                details = error.cause?.stackTraceToString()
            )
        }
    }
}
