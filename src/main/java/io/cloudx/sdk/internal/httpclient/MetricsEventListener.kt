/*
 * Times each OkHttp call and reports it to two collectors: a network-call metrics collector and a
 * telemetry collector. callStart records a monotonic start mark and reads the request's
 * CXRequestType and auction-context tags. The body, header and response callbacks record byte
 * counts and the status code as the call runs. callEnd, or callFailed for interrupted I/O, turns
 * those fields into a MetricsData record and a TelemetryMetric. The fields are mutable per-call
 * state, so each call needs its own listener, which the factory provides.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryHttp
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.tracker.metrics.MetricsCollector
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsType

import java.io.IOException
import java.io.InterruptedIOException

import kotlin.time.TimeSource

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

internal class MetricsEventListener(
    private val collector: MetricsCollector,
    private val telemetryCollector: TelemetryMetricsCollector,
) : EventListener() {

    /**
     * Set only in callStart; callEnd and callFailed report nothing while it is null.
     */
    private var callStartMark: TimeSource.Monotonic.ValueTimeMark? = null

    /**
     * Stays null when the request has no CXRequestType tag, and such calls are never reported.
     */
    private var requestType: CXRequestType? = null
    private var auction: TelemetryAuctionContext? = null
    /**
     * Stays null if no response headers arrived, for example when the connection failed, and is
     * then left out of the metrics.
     */
    private var httpCode: Int? = null
    /**
     * Zero doubles as "no body seen", so both sizes are only reported when greater than zero.
     */
    private var requestBodyBytes: Long = 0
    private var responseBodyBytes: Long = 0

    override fun callStart(call: Call) {
        callStartMark = TimeSource.Monotonic.markNow()
        requestType = call.request().tag(CXRequestType::class.java)
        // Bid requests carry their auction context as a tag, reported with the bid request metric.
        auction = call.request().tag(TelemetryAuctionContext::class.java)
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        requestBodyBytes = byteCount
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        httpCode = response.code
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        responseBodyBytes = byteCount
    }

    override fun callEnd(call: Call) {
        // Untagged requests stop here without reporting anything.
        val type = requestType ?: return
        val start = callStartMark ?: return
        // A mark taken 350 ms before this line gives durationMs = 350.
        val durationMs = start.elapsedNow().inWholeMilliseconds

        val data = MetricsData().durationMs(durationMs)
        httpCode?.let(data::httpCode)
        if (requestBodyBytes > 0) data.requestSize(requestBodyBytes)
        if (responseBodyBytes > 0) data.responseSize(responseBodyBytes)

        // Network call metrics
        toMetricsType(type)?.let { metricsType ->
            collector.trackNetworkCall(metricsType, data)
        }

        // Telemetry HTTP metrics
        telemetryCollector.track(
            toTelemetryMetric(
                type = type,
                durationMs = durationMs,
                httpCode = httpCode,
                requestSize = requestBodyBytes.takeIf { it > 0 },
                responseSize = responseBodyBytes.takeIf { it > 0 },
            )
        )
    }

    override fun callFailed(call: Call, ioe: IOException) {
        // Only InterruptedIOException failures, such as timeouts, are reported; any other
        // IOException ends the call with no metrics.
        if (ioe !is InterruptedIOException) return
        val type = requestType ?: return
        val start = callStartMark ?: return
        val durationMs = start.elapsedNow().inWholeMilliseconds

        val data = MetricsData()
            .durationMs(durationMs)
        if (requestBodyBytes > 0) data.requestSize(requestBodyBytes)
        // The failure record carries the exception as its cause but no HTTP code or response size.
        val failureData = data.cause(ioe)

        // Network call metrics
        toMetricsType(type)?.let { metricsType ->
            collector.trackNetworkCall(metricsType, failureData)
        }

        // Telemetry HTTP metrics
        telemetryCollector.track(
            toTelemetryMetric(
                type = type,
                durationMs = durationMs,
                requestSize = requestBodyBytes.takeIf { it > 0 },
                error = ioe.toCloudXError().toTelemetryError(),
            )
        )
    }

    /**
     * Wraps the measured values in one TelemetryHttp and picks the metric variant by request type;
     * only BID attaches the auction context captured in callStart.
     */
    private fun toTelemetryMetric(
        type: CXRequestType,
        durationMs: Long,
        httpCode: Int? = null,
        requestSize: Long? = null,
        responseSize: Long? = null,
        error: TelemetryError? = null,
    ): TelemetryMetric {
        val http = TelemetryHttp(
            duration = durationMs,
            httpCode = httpCode,
            requestSize = requestSize,
            responseSize = responseSize,
            error = error,
        )
        // The when has no else branch, so adding a CXRequestType value requires a branch here and
        // in toMetricsType.
        return when (type) {
            CXRequestType.CONFIG -> TelemetryMetric.SdkInitRequest(http)
            CXRequestType.BID -> TelemetryMetric.BidRequest(http, auction)
            CXRequestType.ARBITER -> TelemetryMetric.ArbiterRequest(http)
        }
    }

    // Network metrics type for the request; arbiter calls are not tracked
    private fun toMetricsType(type: CXRequestType): MetricsType.Network? {
        // Returning null makes callers skip the network collector, so ARBITER calls appear only in
        // telemetry.
        return when (type) {
            CXRequestType.CONFIG -> MetricsType.Network.SdkInit
            CXRequestType.BID -> MetricsType.Network.BidRequest
            CXRequestType.ARBITER -> null
        }
    }

    companion object {
        /**
         * OkHttp asks the factory for a listener per call, so each call gets fresh fields. The
         * defaults are the shared collector instances.
         */
        fun factory(
            collector: MetricsCollector = MetricsCollector.instance,
            telemetryCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
        ): Factory = Factory {
            MetricsEventListener(
                collector = collector,
                telemetryCollector = telemetryCollector,
            )
        }
    }
}
