/*
 * Buffers log entries in a bounded in-memory queue and posts them in batches through
 * RemoteLogTelemetryApi. trackLogEntry wraps each entry with a header and appends it, dropping the
 * oldest entry when the queue is full. start launches a loop that calls flush after each interval
 * until stop cancels it. flush drains the queue under the same lock and sends SDK info, the
 * optional config payload and the logs in one request.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracks SDK log entries and periodically sends them to the telemetry endpoint.
 */
internal class RemoteLogTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayload: String,
    private val endpointUrl: String,
    private val api: RemoteLogTelemetryApi,
    private val config: TelemetryLogsConfig = TelemetryLogsConfig(),
    private val trustedClock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("RemoteLogTelemetryTracker"),
) {
    private val logger = CXLogger.forComponent("RemoteLogTelemetryTracker")
    /**
     * ArrayDeque is not thread-safe, so every access is guarded by synchronized(this) in
     * trackLogEntry and flush.
     */
    private val queue = ArrayDeque<JSONObject>()
    @Volatile private var sendJob: Job? = null

    fun start() {
        // A second start while a loop exists is ignored; after stop clears the job, start launches
        // a new loop.
        if (sendJob != null) return
        logger.d("Starting remote log tracker (interval=${config.flushIntervalSeconds}s, maxQueue=${config.maxBufferSize})")
        sendJob = scope.launch {
            while (isActive) {
                // The delay comes before flush, so the first send happens one interval after
                // start, not immediately.
                delay(config.flushIntervalSeconds.toDuration(DurationUnit.SECONDS))
                flush()
            }
        }
    }

    fun trackLogEntry(level: String, message: String, timestamp: Long, throwable: String? = null) {
        val logEntry = JSONObject().apply {
            put("header", newTelemetryHeader(
                randomUUID(),
                timestamp,
                trustedClock.now(),
            ))
            put("level", level)
            put("message", message)
            throwable?.let { put("throwable", it) }
        }
        synchronized(this) {
            // This evicts the oldest entry. With a limit of 3 and entries A, B, C, adding D leaves
            // B, C, D; coerceAtLeast(1) means a limit of 0 still keeps the newest entry.
            if (queue.size >= config.maxBufferSize.coerceAtLeast(1)) queue.removeFirst()
            queue.addLast(logEntry)
        }
    }

    fun stop() {
        sendJob?.cancel()
        sendJob = null
    }

    internal suspend fun flush() {
        // Copying and clearing in one lock means entries tracked during the network call go into
        // the next batch.
        val batch = synchronized(this) { queue.toList().also { queue.clear() } }
        if (batch.isEmpty()) return

        val payload = JSONObject().apply {
            put("sdk", sdkBlockProvider.create().toJson())
            // The config payload is added only when it is non-empty.
            if (configPayload.isNotEmpty()) {
                put("configTelemetryPayload", configPayload)
            }
            put("logs", JSONArray().apply { batch.forEach { put(it) } })
        }

        logger.d("Flushing ${batch.size} remote log entries")
        // A failure is only logged; the drained batch is not put back into the queue.
        when (val result = api.post(endpointUrl, payload)) {
            is CXResult.Success -> logger.d("Successfully sent ${batch.size} log entries")
            is CXResult.Failure -> logger.w("Remote log send failed: ${result.error.formattedMessage}")
        }
    }
}
