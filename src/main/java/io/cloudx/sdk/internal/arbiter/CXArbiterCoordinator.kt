/*
 * Chooses which bid wins among a set of platform bids and reports the choice to a listener,
 * recording the elapsed time as a telemetry metric. run launches work on the scope, which by
 * default is a main-thread scope. Zero or one bid is settled locally, and two or more go to the
 * arbiter service. If the service is missing or fails, the highest locally priceable plaintext bid
 * is chosen instead. Every path ends in one completeWithMetric call.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.highestPlaintextBid
import io.cloudx.sdk.internal.CXArbiterResult
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.UUID
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The service and the store are supplied as lambdas, so they are looked up again on each run
 * rather than fixed when the coordinator is built.
 */
internal class CXArbiterCoordinator(
    private val arbiterServiceProvider: () -> ArbiterService? = {
        CXSdk.instance.sdkContext?.arbiterService
    },
    private val realizedPriceStoreProvider: () -> RealizedPriceStore? = {
        CXSdk.instanceOrNull?.sdkContext?.realizedPriceStore
    },
    private val scope: CoroutineScope = ThreadUtils.createMainScope("CXArbiterCoordinator"),
    private val metricsCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
) {
    private val logger = CXLogger.forComponent("CXArbiterCoordinator")

    fun run(
        configuration: CloudXArbiterConfiguration,
        listener: CloudXArbiterListener,
    ) {
        logger.i("arbiter(bidCount=${configuration.bids.size})")
        // A new random id for each run labels both the service request and whichever result is
        // returned, including fallbacks.
        val id = UUID.randomUUID().toString()
        // The mark is taken before launch, so the metric also counts the time spent waiting for
        // the scope to dispatch.
        val startMark = TimeSource.Monotonic.markNow()
        scope.launch {
            // With fewer than two bids there is nothing to compare remotely.
            when {
                configuration.bids.isEmpty() -> {
                    logger.d("arbiter has no bids, skipping service")
                    // With no bids the fallback finds nothing and returns a NONE result, logging
                    // an error.
                    completeWithMetric(listener, fallbackResult(id, configuration), startMark)
                    return@launch
                }

                configuration.bids.size == 1 -> {
                    logger.d("arbiter has one bid, skipping service")
                    // A single bid is returned as it is, without checking whether it can be
                    // priced.
                    completeWithMetric(
                        listener,
                        resultFor(id, configuration.bids.first()),
                        startMark,
                    )
                    return@launch
                }
            }

            val service = arbiterServiceProvider()
            if (service == null) {
                logger.d("arbiter service unavailable, using plaintext fallback")
                completeWithMetric(listener, fallbackResult(id, configuration), startMark)
                return@launch
            }

            // Failures are not passed to the listener. They are logged and replaced by the local
            // plaintext choice.
            val result = when (val serviceResult = service.runArbiter(id, configuration)) {
                is CXResult.Success -> serviceResult.value
                is CXResult.Failure -> {
                    logger.w("arbiter comparison failed, using plaintext fallback: ${serviceResult.error.formattedMessage}")
                    fallbackResult(id, configuration)
                }
            }

            completeWithMetric(listener, result, startMark)
        }
    }

    private fun completeWithMetric(
        listener: CloudXArbiterListener,
        result: CloudXArbiterResult,
        startMark: TimeSource.Monotonic.ValueTimeMark,
    ) {
        // The metric is tracked before the listener is called, so a listener that throws cannot
        // stop the timing from being recorded.
        metricsCollector.track(TelemetryMetric.MethodArbiter(startMark.elapsedNow().inWholeMilliseconds))
        listener.onCompleted(result)
    }

    private fun fallbackResult(
        id: String,
        configuration: CloudXArbiterConfiguration,
    ): CXArbiterResult {
        // A null result means no bid could be priced locally. The store may also be null.
        val selectedBid = configuration.bids.highestPlaintextBid(realizedPriceStoreProvider())
        if (selectedBid == null) {
            if (configuration.bids.isEmpty()) {
                logger.e("arbiter failed: no bids supplied")
            } else {
                logger.w(
                    "arbiter: no locally priceable bid among ${configuration.bids.size} " +
                        "candidates, returning NONE",
                )
            }
        }
        // A null bid still produces a result, with NONE as its platform.
        return resultFor(id, selectedBid)
    }

    // Maps a bid onto a result. For a null bid it uses the NONE platform and its name, a null bid
    // id and empty extras.
    private fun resultFor(
        id: String,
        selectedBid: CloudXArbiterBid?,
    ): CXArbiterResult =
        CXArbiterResult(
            id = id,
            platform = selectedBid?.platform ?: CloudXArbiterPlatform.NONE,
            platformName = selectedBid?.platformName ?: CloudXArbiterPlatform.NONE.name,
            bidId = selectedBid?.id,
            extras = selectedBid?.extras.orEmpty(),
        )
}
