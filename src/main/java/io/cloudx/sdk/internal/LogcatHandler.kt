package io.cloudx.sdk.internal

import android.util.Log
import io.cloudx.sdk.CloudXLogLevel

/**
 * Logcat handler.
 * Set minimum log level to filter verbose messages.
 */
internal object LogcatHandler : CXLogHandler {
    /**
     * Minimum log level to display in logcat.
     * Default: CloudXLogLevel.NONE (shows nothing)
     * Set to desired level to show logs at that priority and higher.
     */
    @Volatile
    var minLevel: CloudXLogLevel = CloudXLogLevel.NONE

    override fun log(entry: CXLogger.LogEntry) {
        // Each level is shown only at or above minLevel's priority; with the default NONE, no
        // other level passes.
        if (entry.level.priority < minLevel.priority) return

        when (entry.level) {
            CloudXLogLevel.VERBOSE -> Log.v(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.DEBUG -> Log.d(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.INFO -> Log.i(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.WARN -> Log.w(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.ERROR -> Log.e(entry.tag, entry.message, entry.throwable)
            // NONE is a threshold value, not a level to print, so entries carrying it are dropped.
            CloudXLogLevel.NONE -> { // no-op
            }
        }
    }
}
