package io.cloudx.sdk.internal.tracker.metrics

/**
 * Kinds of metrics that [MetricsTracking] records: SDK method calls and network calls.
 */
sealed class MetricsType {

    /** SDK method call metrics. */
    sealed class Method : MetricsType()

    /** Network call metrics, one per SDK request kind that is measured. */
    sealed class Network : MetricsType() {
        /** The SDK init (config) request. */
        data object SdkInit : Network()

        /** The bid request. */
        data object BidRequest : Network()
    }
}
