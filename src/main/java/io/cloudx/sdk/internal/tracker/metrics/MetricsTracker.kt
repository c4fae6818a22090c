package io.cloudx.sdk.internal.tracker.metrics

import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.EventType
import io.cloudx.sdk.internal.tracker.PayloadBuilder
import io.cloudx.sdk.internal.tracker.XorEncryption
import io.cloudx.sdk.internal.util.randomUUID

/**
 * [MetricsTracking] for the legacy tracking pipeline: each metric becomes a metric payload (the
 * metric type's name and its data as JSON), encoded for [accountId] and sent through
 * [eventTracker] as an [EventType.SDK_METRICS] event.
 */
internal class MetricsTracker(
    private val accountId: String,
    private val eventTracker: EventTracker,
    private val payloadBuilder: PayloadBuilder,
) : MetricsTracking {

    override fun trackMethodCall(type: MetricsType.Method, data: MetricsData?) {
        track(type.toString(), data)
    }

    override fun trackNetworkCall(type: MetricsType.Network, data: MetricsData?) {
        // For a data object, toString() is the object's name (e.g. SdkInit), so renaming one
        // changes the metric name that is sent.
        track(type.toString(), data)
    }

    private fun track(metricName: String, data: MetricsData?) {
        // Each call gets a fresh event id. Missing data is sent as the JSON of an empty
        // MetricsData, not as null.
        val payload = payloadBuilder.buildMetricPayload(
            eventId = randomUUID(),
            metricName = metricName,
            metricData = (data ?: MetricsData()).toJson(),
        )
        // Secret and campaign id are derived again for every metric; both depend only on
        // accountId, so they come out the same each time.
        val secret = XorEncryption.generateXorSecret(accountId)
        eventTracker.trackEventAsync(
            encryptedPayload = XorEncryption.encrypt(payload, secret),
            campaignId = XorEncryption.generateCampaignIdBase64(accountId),
            eventType = EventType.SDK_METRICS,
        )
    }
}
