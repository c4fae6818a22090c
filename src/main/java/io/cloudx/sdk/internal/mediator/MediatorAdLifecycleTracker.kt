/*
 * Turns the lifecycle callbacks of a mediator-served ad into session metrics, metric telemetry and
 * event telemetry records. Each tracking method builds an auction context from the fixed attempt
 * context. Placement, custom data and winning bidder are replaced from the per-ad data, except for
 * load errors, which use the attempt context unchanged. Auction and bid payloads are always sent
 * as empty strings.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * Applies ad-lifecycle analytics for direct mediator ad objects.
 *
 * Impression, click, reward and error events are forwarded to session metrics
 * ([SessionMetricsTracker]), metrics telemetry ([MetricsTelemetryTracker]) and event
 * telemetry ([EventTelemetryTracker]).
 */
internal class MediatorAdLifecycleTracker(
    private val attemptContext: TelemetryAuctionContext,
    private val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
) {

    /**
     * Copies the attempt context, so the auction ID and other attempt fields stay as they are
     * while per-ad placement, custom data and network name are laid over them; a null network name
     * clears winningBidderName.
     */
    private fun auction(data: MediatorAdLifecycleData) = attemptContext.copy(
        placement = data.placement,
        customData = data.customData,
        winningBidderName = data.networkName
    )

    fun trackImpression(data: MediatorAdLifecycleData) {
        sessionMetricsTracker.recordImpression(adType)
        // TimeToFirstAd is reported only when the session tracker returns a value here; a null
        // result skips the metric entirely.
        sessionMetricsTracker.maybeRecordFirstImpression()?.let {
            metricsTelemetryTracker.track(TelemetryMetric.TimeToFirstAd(it))
        }
        // Mediator ads have no auction or bid payload, so both are sent as empty strings.
        eventTelemetryTracker.trackImpression(
            auction = auction(data),
            auctionPayload = "",
            bidPayload = "",
            creativeId = data.creativeId,
            realizedRevenueUsd = data.revenueUsd,
            revenuePrecision = data.revenuePrecision
        )
    }

    fun trackClick(data: MediatorAdLifecycleData) {
        // The count comes from the session tracker, keyed by the attempt's auction ID rather than
        // by per-ad data, and is passed through as the event's clickCount.
        val clickCount = sessionMetricsTracker.incrementAndGetClickCount(attemptContext.auctionId)
        eventTelemetryTracker.trackClick(
            auction = auction(data),
            auctionPayload = "",
            bidPayload = "",
            clickCount = clickCount,
            creativeId = data.creativeId
        )
    }

    fun trackReward(reward: CloudXReward, data: MediatorAdLifecycleData) {
        eventTelemetryTracker.trackReward(
            auction = auction(data),
            auctionPayload = "",
            bidPayload = "",
            rewardAmount = reward.amount,
            rewardLabel = reward.label,
            creativeId = data.creativeId
        )
    }

    /**
     * Takes no ad data, so the unmodified attempt context is reported, without placement, custom
     * data or network name.
     */
    fun trackLoadError(error: CloudXError) {
        trackError(error, attemptContext)
    }

    fun trackDisplayError(error: CloudXError, data: MediatorAdLifecycleData) {
        trackError(error, auction(data))
    }

    /**
     * Every error is recorded twice: as an AdapterError metric holding the converted error, and as
     * an error event carrying the message.
     */
    private fun trackError(error: CloudXError, auction: TelemetryAuctionContext) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterError(
                auction = auction,
                auctionPayload = "",
                bidPayload = "",
                error = error.toTelemetryError()
            )
        )
        // details is the cause's stack trace as text, or null when the error has no cause.
        eventTelemetryTracker.trackError(
            message = error.message,
            details = error.cause?.stackTraceToString()
        )
    }
}
