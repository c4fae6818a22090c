/*
 * Records one ad's lifecycle events (impressions, clicks, rewards, errors and destruction) by
 * sending each to session metrics, event telemetry or metrics telemetry, all labelled from a
 * single tracking context. Each event copies the context's auction with the call's placement and
 * custom data and attaches the auction and bid payloads. When a realized-price feed is supplied
 * and the context opts in, impressions also store a price. Destruction is reported at most once
 * per tracker, while every other method reports each call.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import java.util.concurrent.atomic.AtomicBoolean

internal class AdLifecycleTracker(
	trackingContext: AdLifecycleTrackingContext,
	private val sessionMetricsTracker: SessionMetricsTracker,
	private val eventTelemetryTracker: EventTelemetryTracker,
	private val metricsTelemetryTracker: MetricsTelemetryTracker,
	private val realizedPriceFeed: RealizedPriceFeed? = null,
) {
	private val logger = CXLogger.forComponent("AdLifecycleTracker")
	private val context = trackingContext

	/**
	 * This is set by the first tracked impression and never cleared. It is volatile so that
	 * readers on other threads see the change.
	 */
	@Volatile
	var didFireImpression: Boolean = false
		private set
	/**
	 * Guards trackDestroyed so that a second call, from any thread, sends nothing.
	 */
	private val destroyed = AtomicBoolean(false)

	/**
	 * Both overrides default to null, so error and destroy events carry no placement or custom
	 * data even if the base auction had them.
	 */
	private fun auctionContext(
		placement: String? = null,
		customData: String? = null,
	): TelemetryAuctionContext = context.auction.copy(
		placement = placement,
		customData = customData,
	)

	// The extras are only consulted when the context carries no creative id.
	private fun resolveCreativeId(extraInfo: Bundle?): String? {
		if (!context.creativeId.isNullOrBlank()) return context.creativeId
		return extraInfo?.tryExtractCreativeId()
	}

	private fun resolveRealizedRevenueUsd(extraInfo: Bundle?): Double? {
		return extraInfo?.tryExtractIlrdRevenueUsd(logger)
	}

	fun trackImpression(
		placement: String? = null,
		customData: String? = null,
		extraInfo: Bundle? = null,
	) {
		didFireImpression = true
		sessionMetricsTracker.recordImpression(context.adType)
		// A null result sends no metric; a value is sent as the time to first ad.
		sessionMetricsTracker.maybeRecordFirstImpression()?.let { ttfaMs ->
			metricsTelemetryTracker.track(TelemetryMetric.TimeToFirstAd(ttfaMs))
		}
		eventTelemetryTracker.trackImpression(
			auction = auctionContext(placement = placement, customData = customData),
			auctionPayload = context.auctionPayload,
			bidPayload = context.bidPayload,
			creativeId = resolveCreativeId(extraInfo),
			realizedRevenueUsd = resolveRealizedRevenueUsd(extraInfo),
		)
		captureRealizedPrice(extraInfo)
	}

	private fun captureRealizedPrice(extraInfo: Bundle?) {
		val feed = realizedPriceFeed ?: return
		// Prices are stored only for contexts flagged for Google realized price, and only when
		// extras are present.
		if (!context.capturesGoogleRealizedPrice || extraInfo == null) return
		// A missing or blank ad unit id in the extras skips capture.
		val adUnitId = extraInfo.getString("adUnitId")?.takeIf { it.isNotBlank() } ?: return
		if (!extraInfo.containsKey("valueMicros")) return

		val currencyCode = extraInfo.getString("currencyCode")
		// A missing or blank currency counts as USD. Any other code, compared without regard to
		// case, skips capture.
		if (!currencyCode.isNullOrBlank() && !currencyCode.equals("USD", ignoreCase = true)) return

		// For example, 2,500,000 micros divided by 1,000 stores 2500.0, while the telemetry path
		// divides the same micros by a million and reports 2.5.
		val valueUsd = extraInfo.getLong("valueMicros") / MICROS_PER_CPM
		// Zero and negative values are not stored.
		if (!valueUsd.isFinite() || valueUsd <= 0.0) return

		feed.storeRealized(
			adUnitId,
			valueUsd,
			extraInfo.toPrecisionToken(),
		)
	}

	/**
	 * This sends only a metric. Unlike trackImpression, it leaves didFireImpression, the session
	 * counts and the price feed untouched.
	 */
	fun trackImpressionBeforeLoad(
		placement: String? = null,
		customData: String? = null,
	) {
		metricsTelemetryTracker.track(
			TelemetryMetric.AdapterImpressionBeforeLoad(
				auction = auctionContext(placement = placement, customData = customData),
				auctionPayload = context.auctionPayload,
				bidPayload = context.bidPayload,
			),
		)
	}

	fun trackClick(
		placement: String? = null,
		customData: String? = null,
		extraInfo: Bundle? = null,
	) {
		// Clicks are counted per auction id, so repeated clicks under the same auction send a
		// rising count.
		val clickCount = sessionMetricsTracker.incrementAndGetClickCount(context.auction.auctionId)
		eventTelemetryTracker.trackClick(
			auction = auctionContext(placement = placement, customData = customData),
			auctionPayload = context.auctionPayload,
			bidPayload = context.bidPayload,
			clickCount = clickCount,
			creativeId = resolveCreativeId(extraInfo),
		)
	}

	fun trackError(error: CloudXError) {
		metricsTelemetryTracker.track(
			TelemetryMetric.AdapterError(
				auction = auctionContext(),
				auctionPayload = context.auctionPayload,
				bidPayload = context.bidPayload,
				error = error.toTelemetryError(),
			),
		)
		// The message is sent together with the cause's stack trace when there is a cause; with no
		// cause, null is sent.
		eventTelemetryTracker.trackError(error.message, error.cause?.stackTraceToString())
	}

	fun trackDestroyed(reason: String) {
		// Only the caller that flips the flag from false to true reports; every later call returns
		// here.
		if (!destroyed.compareAndSet(false, true)) {
			return
		}
		metricsTelemetryTracker.track(
			TelemetryMetric.AdapterDestroyed(
				auction = auctionContext(),
				auctionPayload = context.auctionPayload,
				bidPayload = context.bidPayload,
				reason = reason,
			),
		)
	}

	fun trackReward(
		reward: CloudXReward,
		placement: String? = null,
		customData: String? = null,
		extraInfo: Bundle? = null,
	) {
		eventTelemetryTracker.trackReward(
			auction = auctionContext(placement = placement, customData = customData),
			auctionPayload = context.auctionPayload,
			bidPayload = context.bidPayload,
			rewardAmount = reward.amount,
			rewardLabel = reward.label,
			creativeId = resolveCreativeId(extraInfo),
		)
	}

	private companion object {
		/**
		 * This divisor turns micro-units into a per-thousand value.
		 */
		const val MICROS_PER_CPM = 1_000.0
	}
}
