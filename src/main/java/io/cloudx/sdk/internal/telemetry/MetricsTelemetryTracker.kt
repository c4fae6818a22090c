package io.cloudx.sdk.internal.telemetry

import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.nefta.processLifecycleEvents
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.ranges.coerceAtLeast

/**
 * Coordinates batching, sampling, and delivery of [TelemetryMetric] instances to the
 * CloudX first-party metrics endpoint.
 *
 * Lifecycle:
 * ```
 * metricsTracker.track(metric)   // non-blocking, thread-safe
 * metricsTracker.stop()          // cancels all coroutine jobs
 * ```
 */
internal class MetricsTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayload: String,
    private val endpointUrl: String?,
    private val api: MetricsTelemetryApi,
    private val config: TelemetryMetricsConfig = TelemetryMetricsConfig(),
    private val trustedClock: TrustedClock,
    private val random: Random = Random.Default,
    scope: CoroutineScope = ThreadUtils.createIOScope("MetricsTelemetryTracker"),
    appLifecycleEvents: Flow<Lifecycle.Event>? = null,
) {
    private val logger = CXLogger.forComponent("MetricsTelemetryTracker")
    /**
     * Guarded by this tracker's monitor in both track and flush. ArrayDeque is not thread-safe, so
     * every read or write must stay inside synchronized(this).
     */
    private val queue = ArrayDeque<QueueEntry>()

    @Volatile
    private var sendJob: Job? = null

    @Volatile
    private var lifecycleJob: Job? = null

    private data class QueueEntry(
        val header: JSONObject,
        val metric: TelemetryMetric,
    )

    init {
        if (endpointUrl != null) {
            logger.d(
                "Starting metrics tracker " +
                    "(interval=${config.sendIntervalSeconds}s, maxQueue=${config.maxQueueSize}, " +
                    "sampleRate=${config.sampleRate}, metrics=${config.metrics.keys})"
            )

            // The first flush runs one full interval after construction, not immediately. With a
            // non-positive sendIntervalSeconds, delay returns at once and the loop flushes back to
            // back.
            sendJob = scope.launch {
                while (isActive) {
                    delay(config.sendIntervalSeconds.toDuration(DurationUnit.SECONDS))
                    flush()
                }
            }

            // Flush pending metrics when the app moves to background.
            val lifecycleEvents = appLifecycleEvents ?: processLifecycleEvents()
            // A background stop usually ends in ON_STOP, so this flush sends the queue before the
            // process may be killed. It can run at the same time as the periodic flush. Each flush
            // takes a disjoint snapshot, so no entry is sent twice.
            lifecycleJob = scope.launch {
                lifecycleEvents.collect { event ->
                    if (event == Lifecycle.Event.ON_STOP) flush()
                }
            }
        }
    }

    /**
     * Queue a metric for delivery. Non-blocking, thread-safe.
     *
     * Two-level sampling gates run before queuing:
     * 1. Global [TelemetryMetricsConfig.sampleRate]
     * 2. Per-metric [TelemetryMetricConfig.sampleRate]
     *
     * Both must pass for the metric to be queued. If the queue is full, the oldest
     * entry is dropped to make room.
     */
    fun track(metric: TelemetryMetric) {
        // With no endpoint, no jobs were started and nothing would ever drain the queue. Dropping
        // here keeps it from growing without bound.
        if (endpointUrl == null) return

        // Only accept metrics that the server opted into
        val metricConfig = config.metrics[metric.name]
        if (metricConfig == null) {
            logger.v("Skipping ${metric.name} (not in config)")
            return
        }

        // Global sampling gate
        if (config.sampleRate < 1.0 && random.nextDouble() > config.sampleRate) {
            logger.v("Sampled out ${metric.name} (global gate)")
            return
        }

        // Per-metric sampling gate
        if (metricConfig.sampleRate < 1.0 && random.nextDouble() > metricConfig.sampleRate) {
            logger.v("Sampled out ${metric.name} (per-metric gate)")
            return
        }

        // The header is built at track time, not at send time, so trustedClock.now() records when
        // the metric was accepted. A flush can happen up to one interval later.
        val header = newTelemetryHeader(randomUUID(), metric.timestamp, trustedClock.now())
        val entry = QueueEntry(header, metric)

        // Enforce 0 or less into 1 as min queue size to avoid unlikely edge cases.
        val safeMaxQueueSize = config.maxQueueSize.coerceAtLeast(1)
        synchronized(this) {
            // At most one removal is needed, because the size is checked under the same lock on
            // every add. Example: with a max of 3 and a full queue, the fourth metric evicts the
            // first, and the size stays at 3.
            if (queue.size >= safeMaxQueueSize) {
                val dropped = queue.removeFirst()
                logger.d("Queue full, dropped oldest metric: ${dropped.metric.name}")
            }
            queue.addLast(entry)
            logger.v("Queued ${metric.name} (queue size: ${queue.size})")
        }
    }

    /**
     * stop does not flush, so anything still queued is discarded. It also does not cancel the
     * scope itself.
     */
    fun stop() {
        logger.d("Stopping metrics tracker")
        sendJob?.cancel()
        sendJob = null
        lifecycleJob?.cancel()
        lifecycleJob = null
    }

    internal suspend fun flush() {
        val endpoint = endpointUrl ?: return

        // Atomically take all queued metrics and clear the queue
        val entries = synchronized(this) {
            // Swapping out the queue under the lock lets the network call run without holding it,
            // so track never blocks on I/O.
            val snapshot = queue.toList()
            queue.clear()
            snapshot
        }
        // The empty check prevents posting a batch that holds only the sdk block.
        if (entries.isEmpty()) return

        // Build SDK block once per batch
        val sdkBlock = sdkBlockProvider.create().toJson()

        // Assemble per-metric JSON payload
        val metricsPayload = JSONObject().apply {
            put("sdk", sdkBlock)
            if (configPayload.isNotEmpty()) put("configTelemetryPayload", configPayload)
            // Entries are keyed by metric name, with one array per name. Each array keeps queue
            // order, because groupBy preserves encounter order.
            entries.groupBy { it.metric.name }.forEach { (metricName, items) ->
                put(metricName, JSONArray().apply {
                    items.forEach { entry ->
                        put(entry.metric.toJson().apply {
                            put("header", entry.header)
                        })
                    }
                })
            }
        }

        logger.d("Flushing ${entries.size} metrics")

        // First-party delivery
        when (val result = api.post(endpoint, metricsPayload)) {
            is CXResult.Success -> {
                logger.d("Successfully sent ${entries.size} metrics (first-party)")
            }
            is CXResult.Failure -> {
                // A failed batch is not re-queued, so its metrics are lost. Only the next batch,
                // built from newly tracked metrics, will be sent.
                logger.w("First-party metrics send failed: ${result.error.formattedMessage}")
            }
        }
    }
}
