package io.cloudx.sdk.internal

/**
 * A CX SDK-specific log handler to process log records.
 */
fun interface CXLogHandler {

    /**
     * Process a single log entry.
     */
    fun log(entry: CXLogger.LogEntry)

    /**
     * Called when the log handler is added.
     */
    fun onAdded() {
        // No-op.
    }

    /**
     * Called when the log handler is removed.
     */
    fun onRemoved() {
        // No-op.
    }
}
