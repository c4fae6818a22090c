/*
 * Loads each candidate class name reflectively through AdapterObjectLoader and registers every
 * loaded instance that implements CloudXAdRevenueListener with AdRevenueDispatcher as a global
 * revenue listener, logging each one found.
 */
package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

internal object AdRevenueConnectorResolver {

    private val logger = CXLogger.forComponent("AdRevenueConnectorResolver")

    // Connector classes are loaded reflectively; a class that isn't on the classpath is simply skipped.
    val DEFAULT_CANDIDATES = listOf(
        "io.cloudx.connector.appsflyer.Connector",
        "io.cloudx.connector.adjust.Connector",
        "io.cloudx.connector.singular.Connector",
    )

    fun resolveAndRegister(
        candidates: List<String> = DEFAULT_CANDIDATES,
        tracker: MetricsTelemetryTracker? = null,
    ) {
        candidates.forEach { className ->
            val instance = AdapterObjectLoader.load<Any>(className, logger, tracker)
            // A null result, or an instance that is not a CloudXAdRevenueListener, is skipped
            // silently and the loop continues with the next candidate.
            val connector = instance as? CloudXAdRevenueListener ?: return@forEach
            AdRevenueDispatcher.register(connector)
            logger.i("Discovered ad-revenue connector: $className")
        }
    }
}
