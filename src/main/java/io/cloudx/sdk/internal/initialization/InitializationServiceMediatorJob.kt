/*
 * Starts the mediators listed in the AppLovin init config by handing them to the service's
 * mediatorInitializerService, along with the readiness registry, the test-mode flag and the
 * telemetry trackers. The job keeps no state of its own beyond these constructor values.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.internal.config.AppLovinInitializationConfig
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.MediatorReadinessRegistry
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Initializes the configured mediators.
 */
private class InitializationServiceMediatorJob(
    private val service: InitializationService,
    private val appContext: Context,
    private val appLovinConfig: AppLovinInitializationConfig,
    private val mediatorReadiness: MediatorReadinessRegistry,
    private val testModeEnabled: Boolean,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
) {
    /**
     * Unlike the adapter job, this returns plain MediatorFactories rather than a CXResult, so
     * callers get no failure value to check here.
     */
    suspend fun run(): MediatorFactories = service.mediatorInitializerService.resolveAndInitialize(
        context = appContext,
        configuredMediators = appLovinConfig.mediators,
        readiness = mediatorReadiness,
        testMode = testModeEnabled,
        metricsTelemetryTracker = metricsTelemetryTracker,
        eventTelemetryTracker = eventTelemetryTracker,
    )
}
