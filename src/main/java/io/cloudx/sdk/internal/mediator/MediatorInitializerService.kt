/*
 * Resolves factories for the configured mediators, then initializes each mediator concurrently,
 * recording readiness and telemetry for each one. resolveAndInitialize resolves factories on the
 * resolver dispatcher and starts initializeModule for every configured entry in parallel. It waits
 * for all of them, then records one aggregate duration metric. initializeModule marks the
 * readiness registry ready or failed, optionally bounds the wait with a hard timeout, and emits
 * metrics plus an error event on failure. awaitInitialization turns the initializer's listener
 * callbacks into a suspending result on the thread the initializer asks for.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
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
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

internal class MediatorInitializerService(
    private val factoryResolver: MediatorFactoryResolver = MediatorFactoryResolver(),
    private val metadataResolver: MediatorMetadataResolver = MediatorMetadataResolver.instance,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val resolverDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
    private val logger: CloudXLogger = CXLogger.forComponent("MediatorInitializerService"),
) {

    suspend fun resolveAndInitialize(
        context: Context,
        configuredMediators: List<Config.Mediator>,
        readiness: MediatorReadinessRegistry,
        testMode: Boolean,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
    ): MediatorFactories {
        // Resolve the mediator factories on the resolver dispatcher, off the caller's thread.
        val factories = withContext(resolverDispatcher) {
            // Names are collected into a set, so a mediator listed twice in the config is resolved
            // only once.
            factoryResolver.resolveMediatorFactories(
                configuredMediators.mapTo(mutableSetOf()) { it.mediatorName },
            )
        }

        val initAllStart = timeProvider.uptimeMillis()
        // Counts resolved initializers whose name is configured, so mediators with no initializer
        // are left out. For example, 3 configured names with 2 resolved initializers gives a count
        // of 2.
        val mediatorsWithInitializers = factories.initializers.keys.count { mediatorName ->
            configuredMediators.any { configured -> configured.mediatorName == mediatorName }
        }

        // coroutineScope returns only after every async call has finished. Duplicate config
        // entries each get their own initializeModule call, even though the metric count above
        // counts them once.
        coroutineScope {
            configuredMediators
                .map { mediator ->
                    async {
                        initializeModule(
                            context = context,
                            config = mediator,
                            initializer = factories.initializers[mediator.mediatorName],
                            readiness = readiness,
                            testMode = testMode,
                            metricsTelemetryTracker = metricsTelemetryTracker,
                            eventTelemetryTracker = eventTelemetryTracker,
                        )
                    }
                }
                .awaitAll()
        }
        // The start time is taken after factory resolution, so this duration covers only the
        // concurrent initialization phase.
        metricsTelemetryTracker.track(
            TelemetryMetric.MediatorInitAll(
                duration = timeProvider.uptimeMillis() - initAllStart,
                mediatorCount = mediatorsWithInitializers,
            ),
        )
        return factories
    }

    internal suspend fun initializeModule(
        context: Context,
        config: Config.Mediator,
        initializer: CloudXMediatorInitializer?,
        readiness: MediatorReadinessRegistry,
        testMode: Boolean,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
    ) {
        val mediatorName = config.mediatorName

        // Returns before any timing, so a mediator with no initializer gets a failed readiness
        // mark but no MediatorInit metric and no error event.
        if (initializer == null) {
            val error = CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
                "No initializer found for $mediatorName mediator",
            )
            logger.e(error.message)
            readiness.markFailed(mediatorName)
            return
        }

        val start = timeProvider.uptimeMillis()
        val hardInitTimeoutMs = config.hardInitTimeoutMs
        logger.i(
            "Initializing mediator for $mediatorName (hardTimeoutMs=${hardInitTimeoutMs ?: "none"})",
        )

        // With no hard timeout, the wait lasts until the initializer reports back through its
        // listener, however long that takes.
        val result = if (hardInitTimeoutMs == null) {
            awaitInitialization(
                initializer = initializer,
                context = context,
                serverExtras = config.initData, // Config.Mediator.initData is the server-supplied `extras` bag.
                testMode = testMode,
                mediatorName = mediatorName,
            )
        } else {
            // On expiry, withTimeoutOrNull cancels the pending suspension and yields null.
            // awaitInitialization never returns null itself, so null here always means a timeout.
            // For example, a limit of 5000 with no callback within 5000 ms becomes a failure
            // saying "timed out after 5000ms".
            withTimeoutOrNull(hardInitTimeoutMs) {
                awaitInitialization(
                    initializer = initializer,
                    context = context,
                    serverExtras = config.initData,
                    testMode = testMode,
                    mediatorName = mediatorName,
                )
            } ?: CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
                "$mediatorName mediator initialization timed out after ${hardInitTimeoutMs}ms",
            ).toFailure()
        }

        when (result) {
            is CXResult.Success -> {
                readiness.markReady(mediatorName)
                logger.i("Initialized mediator for $mediatorName")
            }

            is CXResult.Failure -> {
                readiness.markFailed(mediatorName)
                logger.e("Failed to initialize mediator for $mediatorName: ${result.error.formattedMessage}", result.error.cause)
            }
        }

        // Measured after the readiness update and logging, and it includes any time spent waiting
        // out the hard timeout.
        val durationMs = timeProvider.uptimeMillis() - start
        // Metadata may be absent, in which case all four version fields are reported as null.
        val mediatorMetadata = metadataResolver.metadataFor(mediatorName)
        val failure = result as? CXResult.Failure
        metricsTelemetryTracker.track(
            TelemetryMetric.MediatorInit(
                mediatorName = mediatorName,
                duration = durationMs,
                error = failure?.error?.toTelemetryError(),
                mediatorVersion = mediatorMetadata?.mediatorVersion,
                mediatorSdkVersion = mediatorMetadata?.mediatorSdkVersion,
                minimumSdkVersion = mediatorMetadata?.minimumSdkVersion,
                mediatorApiVersion = mediatorMetadata?.mediatorApiVersion,
            ),
        )

        // The error event carries the cause's stack trace only when the failure wraps a throwable,
        // such as one thrown by the initializer.
        if (failure != null) {
            val message = "Mediator initialization failed: $mediatorName - ${failure.error.formattedMessage}"
            eventTelemetryTracker.trackError(message, failure.error.cause?.stackTraceToString())
        }
    }

    private suspend fun awaitInitialization(
        initializer: CloudXMediatorInitializer,
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        mediatorName: String,
    ): CXResult<Unit> {
        // Reading the thread requirement can itself throw. LinkageError is caught separately
        // because it is an Error, not an Exception, which happens for example when a mediator SDK
        // class is missing at runtime.
        val initThreadRequirement = try {
            initializer.initThreadRequirement
        } catch (throwable: LinkageError) {
            return throwable.toInitializationFailure()
        } catch (throwable: Exception) {
            return throwable.toInitializationFailure()
        }

        // Declared locally so that each call captures its own continuation and its own one-shot
        // flag.
        suspend fun awaitCallbackOnCurrentThread(): CXResult<Unit> = suspendCancellableCoroutine { continuation ->
            val terminalCallbackAccepted = AtomicBoolean(false)

            // Only the first terminal outcome resumes the continuation. Later callbacks, and any
            // that arrive after cancellation, are dropped, because resuming a continuation twice
            // throws.
            fun completeOnce(result: CXResult<Unit>) {
                if (continuation.isActive && terminalCallbackAccepted.compareAndSet(false, true)) {
                    continuation.resume(result)
                }
            }

            // The listener is built here so its callbacks complete the continuation of this
            // particular suspension.
            val params = MediatorParamsFactory.createInitParams(
                context = context,
                serverExtras = serverExtras,
                testMode = testMode,
                listener = object : CloudXMediatorInitListener {
                    override fun onInitialized(extras: Bundle) {
                        completeOnce(Unit.toSuccess())
                    }

                    override fun onInitializationFailed(error: CloudXError, extras: Bundle) {
                        completeOnce(CXResult.Failure(error))
                    }
                },
                component = "${mediatorName}MediatorInitializer",
            )

            // initialize may return before either callback fires. The coroutine then stays
            // suspended until a callback arrives or an enclosing timeout cancels it.
            try {
                initializer.initialize(params)
            } catch (throwable: CancellationException) {
                if (continuation.isActive) {
                    completeOnce(throwable.toInitializationFailure())
                } else {
                    throw throwable
                }
            } catch (throwable: LinkageError) {
                completeOnce(throwable.toInitializationFailure())
            } catch (throwable: Exception) {
                completeOnce(throwable.toInitializationFailure())
            }
        }

        // MAIN and BACKGROUND switch context before calling the initializer. Any other requirement
        // runs the initializer on whatever context the caller is already using.
        return when (initThreadRequirement) {
            CloudXMediatorThreadRequirement.MAIN -> withMainContext {
                awaitCallbackOnCurrentThread()
            }

            CloudXMediatorThreadRequirement.BACKGROUND -> withIOContext {
                awaitCallbackOnCurrentThread()
            }

            else -> awaitCallbackOnCurrentThread()
        }
    }

    /**
     * Falls back to the simple class name when the throwable has no message. For example, a
     * NullPointerException with no message yields "Mediator initializer threw:
     * NullPointerException". The throwable is kept as the cause so that logging and the error
     * event can include its stack trace.
     */
    private fun Throwable.toInitializationFailure(): CXResult<Unit> =
        CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
            "Mediator initializer threw: ${message ?: javaClass.simpleName}",
            this,
        ).toFailure()
}
