/*
 * Contract for recording typed method and network calls, each with optional data.
 */
package io.cloudx.sdk.internal.tracker.metrics

interface MetricsTracking {
    /**
     * Data defaults to null, so callers may pass only the type.
     */
    fun trackMethodCall(type: MetricsType.Method, data: MetricsData? = null)
    fun trackNetworkCall(type: MetricsType.Network, data: MetricsData? = null)
}
