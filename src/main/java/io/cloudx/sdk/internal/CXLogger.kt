package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXLogger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * SDK-wide logger: every log call becomes a [LogEntry] that is handed to each registered
 * [CXLogHandler]. [LogcatHandler] is always registered; further handlers (for example the remote
 * log handler) are added with [addHandler] and dropped again by [resetHandlers].
 */
object CXLogger {

    /**
     * A single log record.
     *
     * @property level Level of the record.
     * @property tag Component that logged it.
     * @property message Message prefixed with the component, e.g. "[Banner] loaded".
     * @property throwable Optional throwable logged with the message.
     * @property timestamp Wall-clock time of the record, epoch milliseconds.
     */
    data class LogEntry(
        val level: CloudXLogLevel,
        val tag: String,
        val message: String,
        val throwable: Throwable?,
        val timestamp: Long,
    )

    /**
     * Copy-on-write, so a log call can iterate while handlers are added or removed from other
     * threads; it starts with LogcatHandler only.
     */
    private val handlers = CopyOnWriteArrayList<CXLogHandler>(listOf(LogcatHandler))

    /**
     * Returns a logger that tags every message with [component].
     */
    fun forComponent(component: String): CloudXLogger = ScopedLogger(component)

    /**
     * Returns a logger that tags every message with [component] and prefixes it with [adUnitId].
     */
    fun forAdUnit(component: String, adUnitId: String): CloudXLogger = ScopedLogger(component, adUnitId)

    /**
     * Registers [handler]; a handler already registered is not added twice.
     */
    fun addHandler(handler: CXLogHandler) {
        /**
         * onAdded fires only when the handler was newly added, never for a duplicate.
         */
        if (handlers.addIfAbsent(handler)) handler.onAdded()
    }

    /**
     * Unregisters [handler].
     */
    fun removeHandler(handler: CXLogHandler) {
        // onRemoved fires only for a handler that was registered.
        if (handlers.remove(handler)) handler.onRemoved()
    }

    /**
     * Removes every handler except [LogcatHandler].
     */
    fun resetHandlers() {
        // Goes through removeHandler, so each dropped handler gets onRemoved; LogcatHandler is
        // kept by identity.
        handlers.filter { it !== LogcatHandler }.forEach(::removeHandler)
    }

    /**
     * Each level shortcut builds one entry at that level.
     */
    fun v(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.VERBOSE, tag, message, throwable)

    fun d(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.DEBUG, tag, message, throwable)

    fun i(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.INFO, tag, message, throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.WARN, tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.ERROR, tag, message, throwable)

    /**
     * Every entry goes to every handler; any level filtering is up to the handler.
     */
    private fun log(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?) {
        // Example: tag "Banner" with message "loaded" gives "[Banner] loaded". The timestamp is
        // taken once, so all handlers see the same value.
        val entry = LogEntry(
            level = level,
            tag = tag,
            message = "[$tag] $message",
            throwable = throwable,
            timestamp = System.currentTimeMillis(),
        )
        // Iterates a snapshot on the caller's thread, in registration order; a handler added
        // during this call does not get the entry.
        handlers.forEach { handler ->
            // One failing handler must not keep the entry from the others or break the caller.
            runCatching { handler.log(entry) }
        }
    }
}
