package io.cloudx.sdk.internal.tracker.metrics

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Centralized metrics collector for the entire SDK
 *
 * Usage from anywhere in the SDK:
 * ```
 * MetricsCollector.instance.trackMethodCall(type, MetricsData().durationMs(150))
 * MetricsCollector.instance.trackNetworkCall(type, MetricsData().durationMs(2500))
 * ```
 *
 * Metrics reported before a tracker is attached are queued (up to a limit)
 * and replayed once a tracker is attached.
 */
class MetricsCollector(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("MetricsCollector"),
    private val maxPendingMetrics: Int = MAX_PENDING_METRICS
) : MetricsTracking {

    companion object {
        /**
         * Caps memory used while no tracker is attached.
         */
        private const val MAX_PENDING_METRICS = 100

        /**
         * Singleton instance for easy access from anywhere in the SDK
         * Created lazily on first access
         */
        val instance: MetricsCollector by lazy {
            MetricsCollector()
        }
    }

    /**
     * Null means no tracker is attached yet; metrics are queued instead.
     */
    private var tracker: MetricsTracking? = null
    private val pendingMetrics = mutableListOf<(MetricsTracking) -> Unit>()

    /**
     * Logger for monitoring queue overflow
     */
    private val logger: CloudXLogger = CXLogger.forComponent("MetricsCollector")

    /**
     * Track a method call metric
     */
    override fun trackMethodCall(
        type: MetricsType.Method,
        data: MetricsData?
    ) {
        // The description is only used in the overflow log message.
        enqueue(type.toString()) {
            it.trackMethodCall(type, data)
        }
    }

    /**
     * Track a network call metric
     */
    override fun trackNetworkCall(
        type: MetricsType.Network,
        data: MetricsData?
    ) {
        enqueue(type.toString()) {
            it.trackNetworkCall(type, data)
        }
    }

    /**
     * Attach metrics tracker
     * Processes pending metrics immediately
     *
     * @param metricsTracker The tracker to attach
     */
    fun attachTracker(metricsTracker: MetricsTracking) {
        // Pending actions are replayed before tracker is set, in queue order; all mutation runs on
        // the same scope, so no new metric can slip in between.
        scope.launch {
            pendingMetrics.forEach { it.invoke(metricsTracker) }
            pendingMetrics.clear()
            tracker = metricsTracker
        }
    }

    /**
     * Detach tracker and discard pending metrics
     * Future metrics will be queued until next attach
     */
    fun detachTracker() {
        // Pending metrics are discarded rather than kept for the next tracker.
        scope.launch {
            tracker = null
            pendingMetrics.clear()
        }
    }

    /**
     * Enqueue a metric operation
     * If tracker is attached, process immediately
     * Otherwise, queue for later processing
     * Drops the new metric if queue is full
     */
    private fun enqueue(metricDescription: String, action: (MetricsTracking) -> Unit) {
        // Every read and write of tracker and pendingMetrics goes through this scope, which is
        // what keeps the unsynchronized list consistent.
        scope.launch {
            tracker?.let {
                action(it)
                return@launch
            }

            // When the queue is full the newest metric is dropped and the queued ones are kept;
            // with the default limit, the 101st metric before attach is lost.
            if (pendingMetrics.size >= maxPendingMetrics) {
                logger.w("Metrics queue full, dropping metric: $metricDescription")
                return@launch
            }

            pendingMetrics.add(action)
        }
    }
}
