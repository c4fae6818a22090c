/*
 * Builds tracking payloads for SDK start, bid requests, impressions, clicks and errors, encrypts
 * them with values derived from the account id, and sends each one on the coroutine scope.
 * Encryption runs on the caller's thread, and only the send is launched, so the track methods
 * return at once. A single send that fails with a retryable error is appended to the pending
 * store, while a non-retryable client error drops the event. retryPendingEvents drains that store
 * and resends everything in one bulk call, putting the batch back if that call fails retryably.
 */
package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.tracker.bulk.EventAM
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.isNonRetryableClientError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EventTracker internal constructor(
    private val accountId: String,
    private val trackingFieldResolver: TrackingFieldResolver,
    private val payloadBuilder: PayloadBuilder,
    private val eventTrackerApi: EventTrackerApi,
    private val eventTrackerBulkApi: EventTrackerBulkApi,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTracker"),
    private val pendingEventStore: CXPendingEventStore<EventAM>,
) {
    private val logger: CloudXLogger = CXLogger.forComponent("EventTracker")

    /**
     * Because the store is cleared before sending, a batch that fails retryably is appended once
     * by sendBulkEvents rather than kept alongside its old copy.
     */
    fun retryPendingEvents() {
        scope.launch {
            val pending = pendingEventStore.readAllAndClear()
            if (pending.isEmpty()) return@launch
            logger.d("Sending ${pending.size} queued events from previous session")
            sendBulkEvents(pending)
        }
    }

    fun trackSdkInit() {
        val requestId = randomUUID()
        val payload = payloadBuilder.buildSdkInitPayload(requestId)
        val (payloadBase64, campaignIdBase64) = encryptPayload(payload)
        trackEventAsync(payloadBase64, campaignIdBase64, EventType.SDK_INIT)
    }

    fun trackBidRequest(auctionId: String) {
        val payload = trackingFieldResolver.buildPayload(auctionId)
        val (payloadBase64, campaignIdBase64) = encryptPayload(payload)
        trackEventAsync(payloadBase64, campaignIdBase64, EventType.BID_REQUEST)
    }

    fun trackImpression(auctionId: String, bidId: String) {
        val payload = trackingFieldResolver.buildPayload(auctionId, bidId)
        val (payloadBase64, campaignIdBase64) = encryptPayload(payload)
        trackEventAsync(payloadBase64, campaignIdBase64, EventType.IMPRESSION)
    }

    fun trackClick(auctionId: String, bidId: String, clickCount: Int) {
        val payload = trackingFieldResolver.buildPayload(auctionId, bidId)
        // Click events carry the click count as a suffix on the auction id
        val payloadForEncryption = payload.replace(auctionId, "${auctionId}-${clickCount}")
        val (payloadBase64, campaignIdBase64) = encryptPayload(payloadForEncryption)
        trackEventAsync(payloadBase64, campaignIdBase64, EventType.CLICK)
    }

    fun trackError(errorMessage: String, errorDetails: String) {
        val requestId = randomUUID()
        val payload = payloadBuilder.buildErrorPayload(requestId, errorMessage, errorDetails)
        val (payloadBase64, campaignIdBase64) = encryptPayload(payload)
        trackEventAsync(payloadBase64, campaignIdBase64, EventType.SDK_ERROR)
    }

    /**
     * Expects a payload and campaign id that are already encrypted, as encryptPayload produces
     * them; nothing is persisted until the launched send has failed.
     */
    fun trackEventAsync(
        encryptedPayload: String,
        campaignId: String,
        eventType: EventType,
    ) {
        scope.launch {
            persistAndSendEvent(encryptedPayload, campaignId, eventType)
        }
    }

    /**
     * Returns the encrypted payload first and the campaign id second, which is the order each
     * track method destructures.
     */
    private fun encryptPayload(payload: String): Pair<String, String> {
        val xorSecret = XorEncryption.generateXorSecret(accountId)
        val campaignIdBase64 = XorEncryption.generateCampaignIdBase64(accountId)
        return XorEncryption.encrypt(payload, xorSecret) to campaignIdBase64
    }

    private suspend fun persistAndSendEvent(
        encryptedPayload: String,
        campaignId: String,
        eventType: EventType,
    ): CXResult<Unit> {
        // The record is built before the send so it can be stored as is if delivery fails
        // retryably, keeping the same path segment and code for the later bulk resend.
        val am = EventAM(
            encryptedPayload,
            campaignId,
            eventType.code,
            eventType.pathSegment
        )
        val result = eventTrackerApi.send(eventType.pathSegment, encryptedPayload, campaignId, eventType.code)
        if (result is CXResult.Failure) {
            // A non-retryable client error is not stored, so the event is not resent next session.
            if (isNonRetryableClientError(result.error.code)) {
                logger.w("$eventType delivery failed with client error, discarding")
                return result
            }
            logger.e("$eventType delivery failed, will retry next session")
            pendingEventStore.append(am)
        }
        return result
    }

    private suspend fun sendBulkEvents(
        events: List<EventAM>,
    ) {
        val result = eventTrackerBulkApi.send(events)
        // Every other failure puts back every event of the batch; after success or a non-retryable
        // client error the events are gone, since the store was already cleared.
        if (result is CXResult.Failure && !isNonRetryableClientError(result.error.code)) {
            events.forEach { pendingEventStore.append(it) }
        }
    }
}
