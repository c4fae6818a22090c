package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogger

/**
 * Internal implementation of [CloudXLogger] that uses CXLogger for SDK-wide logging.
 * 
 * @param component Component name for tagging (e.g., "Interstitial", "Banner")
 * @param adUnitId Optional ad unit ID to prefix all log messages
 */
internal class ScopedLogger(
    private val component: String,
    private val adUnitId: String? = null
) : CloudXLogger {

    /**
     * With adUnitId "abc", message "loaded" becomes "[abc] loaded"; a null adUnitId adds no
     * prefix.
     */
    private fun format(message: String): String {
        return if (adUnitId != null) "[$adUnitId] $message" else message
    }

    /**
     * The component name becomes the log tag for every level, and the throwable is passed through
     * unchanged.
     */
    override fun v(message: String, throwable: Throwable?) = CXLogger.v(component, format(message), throwable)
    override fun d(message: String, throwable: Throwable?) = CXLogger.d(component, format(message), throwable)
    override fun i(message: String, throwable: Throwable?) = CXLogger.i(component, format(message), throwable)
    override fun w(message: String, throwable: Throwable?) = CXLogger.w(component, format(message), throwable)
    override fun e(message: String, throwable: Throwable?) = CXLogger.e(component, format(message), throwable)
}
