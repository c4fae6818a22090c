package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogHandler
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXLogger.LogEntry
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Remote log handler that filters logs based on configured criteria and forwards them to CloudX.
 *
 * Stops collecting when the maxEntries or duration limit is reached, or when removed.
 *
 * Thread-safe: Uses atomic operations for counters and volatile state.
 *
 * @property config Configuration specifying filters, duration, and max entries
 * @property remoteLogTracker Tracker used to send collected logs to CloudX
 * @property scope Coroutine scope for duration timer
 */
internal class RemoteLogHandler(
    private val config: RemoteLogConfig,
    private val remoteLogTracker: RemoteLogTelemetryTracker,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("RemoteLogHandler")
) : CXLogHandler {

    private val logger = CXLogger.forComponent("RemoteLogHandler")
    private val entryCount = AtomicInteger(0)

    @Volatile
    private var durationJob: Job? = null

    @Volatile
    private var stopped = false

    init {
        logger.i("Created: minLevel=${config.minLevel}, filters=${config.messageFilters}, durationSeconds=${config.durationSeconds}, maxEntries=${config.maxEntries}")
    }

    /**
     * Called when handler is added to CXLogger.
     * Starts the remote log telemetry tracker and optional duration timer.
     */
    override fun onAdded() {
        // Start tracker to begin sending collected logs
        remoteLogTracker.start()

        // Start duration timer if configured
        config.durationSeconds?.let { durationSeconds ->
            durationJob = scope.launch {
                delay(durationSeconds.toDuration(DurationUnit.SECONDS))
                // Only collection stops when the timer fires; the tracker keeps running until stop
                // is called.
                stopped = true
            }
        }
    }

    /**
     * Called for each log entry emitted by [CXLogger].
     * Applies filters based on level, message, maxEntries, and stopped state.
     *
     * @param entry Log entry to process
     */
    override fun log(entry: LogEntry) {
        // Check if we should collect this entry based on filters and current state
        if (stopped || !shouldCollect(entry)) return

        // The counter only advances for entries that passed the filters, so with maxEntries 3 the
        // fourth matching entry stops collection and is not tracked.
        config.maxEntries?.let { maxEntries ->
            // Increment count and check max entries limit
            if (entryCount.incrementAndGet() > maxEntries) {
                stopped = true
                return
            }
        }

        // Convert log level to string format expected by tracker: "DEBUG", "INFO", "WARNING", "ERROR"
        val logLevelString = entry.level.toWireString()

        // Track collected log to be sent to CloudX
        remoteLogTracker.trackLogEntry(
            level = logLevelString,
            message = entry.message,
            timestamp = entry.timestamp,
            throwable = entry.throwable?.toString()
        )
    }

    /**
     * Called when handler is removed from CXLogger.
     * Stops timer and tracker.
     */
    override fun onRemoved() {
        stop()
    }

    /**
     * Stops the handler and performs cleanup.
     * Cancels duration timer and stops tracker.
     */
    fun stop() {
        stopped = true
        // Cancelling before the timer fires keeps it from later setting stopped; the handler is
        // already stopped here either way.
        durationJob?.cancel()
        durationJob = null
        remoteLogTracker.stop()
    }

    /**
     * Converts [CloudXLogLevel] to the wire string format expected by the backend.
     * VERBOSE and DEBUG are mapped to "DEBUG".
     */
    private fun CloudXLogLevel.toWireString(): String = when (this) {
        // VERBOSE and DEBUG share one wire value, so the backend cannot tell them apart.
        CloudXLogLevel.VERBOSE, CloudXLogLevel.DEBUG -> "DEBUG"
        CloudXLogLevel.INFO -> "INFO"
        CloudXLogLevel.WARN -> "WARNING"
        CloudXLogLevel.ERROR -> "ERROR"
        CloudXLogLevel.NONE -> "DEBUG" // Should never be collected, but map to DEBUG as fallback
    }

    private fun shouldCollect(entry: LogEntry): Boolean {
        // Skip NONE level
        if (entry.level == CloudXLogLevel.NONE) return false

        // Check log level against the configured minimum
        if (entry.level.priority < config.minLevel.priority) return false

        // Skip collecting logs from RemoteLogTelemetryTracker itself
        if (entry.message.startsWith("[RemoteLogTelemetryTracker]")) return false

        // Check message contains (case-insensitive, OR logic: match ANY)
        if (config.messageFilters.isNotEmpty() &&
            !config.messageFilters.any { filter -> entry.message.contains(filter, ignoreCase = true) }
        ) return false

        return true
    }
}
