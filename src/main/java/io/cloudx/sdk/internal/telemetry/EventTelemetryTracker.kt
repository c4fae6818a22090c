package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.isNonRetryableClientError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracks and sends telemetry events for the SDK.
 * 
 * Handles deduplication and asynchronous event transmission through the 
 * configured event telemetry service. Provides specific tracking methods for 
 * different event types in the ad auction lifecycle and handles error scenarios 
 * with appropriate retry logic.
 * 
 * @param sdkBlockProvider Provider for SDK block information
 * @param configPayload Config telemetry payload attached to every event when not empty
 * @param endpoints Service endpoint URLs for different event types
 * @param api API client for HTTP telemetry operations
 * @param pendingEventStore Storage for failed events pending retry
 * @param trustedClock Clock used to stamp the client telemetry header
 * @param oncePerAuctionEvents Set of event types that should only be sent once per auction
 * @param scope Coroutine scope for async operations (defaults to IO dispatcher)
 */
internal class EventTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayload: String,
    private val endpoints: EventTelemetryEndpoints,
    private val api: EventTelemetryApi,
    private val pendingEventStore: CXPendingEventStore<PendingTelemetryEvent>,
    private val trustedClock: TrustedClock,
    private val oncePerAuctionEvents: Set<String> = emptySet(),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTelemetryTracker"),
) {

    private val logger: CloudXLogger = CXLogger.forComponent("EventTelemetryTracker")

    private val sentAuctionEvents = linkedSetOf<AuctionEventKey>()

    // Per-auction bid outcomes keyed by auctionId so concurrent auctions do not overwrite
    // each other. Each auction's outcomes are consumed at its own impression and removed.
    private val auctionBidOutcomes = mutableMapOf<String, List<TelemetryBidOutcome>>()

    // Top-level keys that are SDK-injected. Any of these found in an integration
    // payload is dropped instead of being copied into the event.
    private val reservedIntegrationKeys = setOf(
        "header",
        "sdk",
        "configTelemetryPayload",
        "source",
        "event"
    )

    /** Drops the once-per-auction dedup records and stored bid outcomes for [auctionId]. */
    fun clearAuctionDedup(auctionId: String) {
        // The dedup set and the bid outcome map share this one lock, so clearing an auction
        // removes both without another thread seeing half-cleared state.
        synchronized(sentAuctionEvents) {
            sentAuctionEvents.removeAll { it.auctionId == auctionId }
            auctionBidOutcomes.remove(auctionId)
        }
    }

    /**
     * Stores the per-bid outcome list for [auctionId]. Keyed by auction so concurrent auctions
     * do not clobber one another; read (and consumed) by [trackImpression].
     */
    fun setBidOutcomes(auctionId: String, outcomes: List<TelemetryBidOutcome>) {
        // The list is copied, so later changes to the caller's list do not change what the
        // impression reports.
        synchronized(sentAuctionEvents) { auctionBidOutcomes[auctionId] = outcomes.toList() }
    }

    /**
     * Retries all pending telemetry events from previous failures.
     */
    fun retryPendingEvents() {
        scope.launch {
            // The store is cleared before sending. Events that fail again with a retryable error
            // are appended back by sendAndPersistOnFailure, and events rejected with a
            // non-retryable client error are lost.
            val pendingEvents = pendingEventStore.readAllAndClear()
            if (pendingEvents.isEmpty()) return@launch

            logger.d("Retrying ${pendingEvents.size} pending telemetry events")

            // Events are grouped by endpoint so each URL gets one batched post. A failure
            // re-persists the whole group, not single events.
            pendingEvents
                .groupBy { it.endpointUrl }
                .forEach { (endpointUrl, groupedEvents) ->
                    val payloads = groupedEvents.mapNotNull { runCatching { JSONObject(it.event) }.getOrNull() }

                    sendAndPersistOnFailure(
                        endpointUrl = endpointUrl,
                        payloads = payloads,
                        pendingEvents = groupedEvents
                    )
                }
        }
    }

    /**
     * Tracks SDK initialization event.
     */
    fun trackInit() = postAsync(endpoints.init) {}

    /**
     * Tracks bid request event for a specific auction context.
     */
    fun trackBidRequest(auction: TelemetryAuctionContext, auctionPayload: String = "") {
        postAuctionEvent(endpoints.bidReq, "bidReq", auction) {
            it.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                it.put("auctionTelemetryPayload", auctionPayload)
            }
        }
    }

    /**
     * Tracks successful loadSuccess event for an auction.
     */
    fun trackLoadSuccess(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String
    ) {
        postAuctionEvent(endpoints.loadSuccess, "loadSuccess", auction) {
            it.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) it.put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) it.put("bidTelemetryPayload", bidPayload)
        }
    }

    /**
     * Tracks a loss for an auction where the bid was not served.
     */
    fun trackLoss(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        lossReason: LossReason,
        error: CloudXError? = null
    ) {
        postAuctionEvent(endpoints.loss, "loss", auction) {
            it.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) it.put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) it.put("bidTelemetryPayload", bidPayload)
            it.put("lossReason", lossReason.code)
            if (error != null) {
                it.put("errorCode", error.code.code)
                it.put("errorMessage", error.message)
            }
        }
    }

    /**
     * Tracks SDK-owned orchestrator ranking and selection before ad loading.
     *
     * An optional [error] is reported through the errorCode/errorMessage fields.
     */
    fun trackOrchestratorSelection(
        auction: TelemetryAuctionContext,
        auctionPayload: String = "",
        error: CloudXError? = null
    ) {
        // Orchestrator selection is never deduplicated, even if its name appears in
        // oncePerAuctionEvents, because it bypasses postAuctionEvent.
        postAsync(endpoints.orchestratorSelection) {
            it.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                it.put("auctionTelemetryPayload", auctionPayload)
            }
            if (error != null) {
                it.put("errorCode", error.code.code)
                it.put("errorMessage", error.message)
            }
        }
    }

    /**
     * Tracks ad impression event.
     *
     * [creativeId], [realizedRevenueUsd] and [revenuePrecision] are client-observed bid
     * fields; blank or null values are omitted.
     */
    fun trackImpression(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        creativeId: String? = null,
        realizedRevenueUsd: Double? = null,
        revenuePrecision: String? = null
    ) {
        // Bid outcomes are removed here before the dedup check in postAuctionEvent. A suppressed
        // duplicate impression therefore still consumes them, and a later impression for the same
        // auction gets none.
        val bidOutcomes = synchronized(sentAuctionEvents) {
            auctionBidOutcomes.remove(auction.auctionId)
        }
        postAuctionEvent(endpoints.impression, "impression", auction) {
            it.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) it.put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) it.put("bidTelemetryPayload", bidPayload)
            putClientBidFields(it, creativeId, realizedRevenueUsd, revenuePrecision)
            bidOutcomesJson(bidOutcomes)?.let { outcomes -> it.put("bidOutcomes", outcomes) }
        }
    }

    /**
     * Serializes the per-bid outcome list, returning null when it should be omitted.
     *
     * Only outcomes with a non-empty bid payload are kept, and the list is emitted only
     * when exactly one of them was served.
     */
    private fun bidOutcomesJson(outcomes: List<TelemetryBidOutcome>?): JSONArray? {
        if (outcomes == null) return null
        // Outcomes with an empty bid payload are dropped before the served count. A served outcome
        // with an empty payload therefore does not count toward the single-served rule.
        val trusted = outcomes.filter { it.bidPayload.isNotEmpty() }
        // With zero served outcomes, or two or more, the whole list is omitted. For example, three
        // kept outcomes with two SERVED give null.
        if (trusted.count { it.outcome == TelemetryBidOutcome.Outcome.SERVED } != 1) return null

        return JSONArray().apply {
            trusted.forEach { outcome ->
                put(
                    JSONObject()
                        .put("bidTelemetryPayload", outcome.bidPayload)
                        .put("outcome", outcome.outcome.wire)
                )
            }
        }
    }

    /**
     * Tracks ad click event.
     */
    fun trackClick(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        clickCount: Int,
        creativeId: String? = null
    ) {
        postAuctionEvent(endpoints.click, "click", auction) {
            it.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) it.put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) it.put("bidTelemetryPayload", bidPayload)
            it.put("clickCount", clickCount)
            putClientBidFields(it, creativeId)
        }
    }

    /**
     * Tracks reward earned event.
     */
    fun trackReward(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        rewardAmount: Int,
        rewardLabel: String,
        creativeId: String? = null
    ) {
        postAuctionEvent(endpoints.reward, "reward", auction) {
            it.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) it.put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) it.put("bidTelemetryPayload", bidPayload)
            it.put("rewardAmount", rewardAmount)
            it.put("rewardLabel", rewardLabel)
            putClientBidFields(it, creativeId)
        }
    }

    /**
     * Tracks error event with optional details.
     */
    fun trackError(message: String, details: String?) {
        postAsync(endpoints.error) {
            it.put("message", message)
            // Blank details are omitted, but a blank message is still sent.
            if (!details.isNullOrBlank()) it.put("details", details)
        }
    }

    /**
     * Tracks ad revenue event.
     */
    fun trackAdRevenue(adRevenue: JSONObject, auctionPayload: String? = null) {
        postAsync(endpoints.adRevenue) {
            it.put("adRevenue", adRevenue)
            if (!auctionPayload.isNullOrEmpty()) {
                it.put("auctionTelemetryPayload", auctionPayload)
            }
        }
    }

    /**
     * Tracks an integrator-provided integration event. The top-level keys of [payloadJson]
     * are merged into the event. The envelope ([source]/`event`, `header`, `sdk`,
     * `configTelemetryPayload`) is SDK-owned: any payload key that is reserved or already
     * present in the envelope is dropped.
     *
     * If the payload is not a JSON object (scalars, arrays, malformed JSON), nothing is
     * merged and the event is sent with the envelope only.
     */
    fun trackIntegrationEvent(source: String, event: String, payloadJson: String) {
        // Integration events go to the gamAuctionResult endpoint, whatever source and event say.
        postAsync(endpoints.gamAuctionResult) {
            it.put("source", source)
            it.put("event", event)

            // Anything that does not parse as a JSON object ends the block early. The envelope
            // with source and event is still sent, because postAsync posts the object built so
            // far.
            val payload = runCatching { JSONObject(payloadJson) }.getOrNull() ?: return@postAsync
            val keys = payload.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // it.has(key) also catches keys the envelope added before this block ran. That
                // includes header, sdk and, when set, configTelemetryPayload, as well as source
                // and event.
                if (key in reservedIntegrationKeys || it.has(key)) {
                    // Drop on ANY collision with an envelope field — reserved source/event/
                    // configTelemetryPayload AND the envelope's own header/sdk/payloads —
                    // so a caller payload can never overwrite a field already set above.
                    logger.w("Dropping reserved key '$key' from integration payload")
                    continue
                }
                // Keys are copied in the payload's own iteration order. Nested objects and arrays
                // are added as they are, without filtering inside them.
                it.put(key, payload.get(key))
            }
        }
    }

    private fun postAuctionEvent(
        endpointUrl: String?,
        eventType: String,
        auction: TelemetryAuctionContext,
        block: (JSONObject) -> Unit
    ) {
        // Dedup applies only to types listed in oncePerAuctionEvents. Every other type is sent on
        // each call, even repeated ones for the same auction.
        if (eventType in oncePerAuctionEvents) {
            val key = AuctionEventKey(auction.auctionId, eventType)
            // add() returns false when the key is already present, so the check and the record
            // happen in one locked step. Two threads racing on the same auction and type cannot
            // both send.
            val shouldSend = synchronized(sentAuctionEvents) {
                sentAuctionEvents.add(key)
            }

            // A suppressed duplicate still had its key recorded by the first caller. Nothing is
            // re-sent until clearAuctionDedup removes the key for this auction.
            if (!shouldSend) {
                logger.d("Suppressing duplicate $eventType for auction ${auction.auctionId}")
                return
            }
        }

        postAsync(endpointUrl, block)
    }

    private fun postAsync(
        endpointUrl: String?,
        block: (JSONObject) -> Unit
    ) {
        // When a null endpoint is configured, the event is dropped silently. It is never queued
        // for retry.
        if (endpointUrl == null) return

        // Stamp on the calling thread so the trusted time reflects "now" this event fired at,
        // not when the dispatch coroutine later got scheduled.
        val clientTrustedTimestamp = trustedClock.now()

        scope.launch {
            // The envelope fields are written before block runs, so block can overwrite header or
            // sdk. trackIntegrationEvent relies on has() to avoid doing so.
            val payload = JSONObject().apply {
                put("header", newTelemetryHeader(clientTrustedTimestamp = clientTrustedTimestamp))
                // The SDK block is built inside the coroutine, so it reflects state when the event
                // is sent, not when it was tracked.
                put("sdk", sdkBlockProvider.create().toJson())
                if (configPayload.isNotEmpty()) {
                    put("configTelemetryPayload", configPayload)
                }
                block(this)
            }

            sendAndPersistOnFailure(
                endpointUrl = endpointUrl,
                payloads = listOf(payload),
                pendingEvents = listOf(PendingTelemetryEvent(endpointUrl, payload.toString()))
            )
        }
    }

    /**
     * Adds the `bid` object (creativeId, realizedRevenueUsd, revenuePrecision) when any
     * client-observed bid field is present. Omits the object entirely when all are null or blank.
     */
    private fun putClientBidFields(
        json: JSONObject,
        creativeId: String? = null,
        realizedRevenueUsd: Double? = null,
        revenuePrecision: String? = null
    ) {
        val bid = JSONObject()
        if (!creativeId.isNullOrBlank()) bid.put("creativeId", creativeId)
        if (realizedRevenueUsd != null) bid.put("realizedRevenueUsd", realizedRevenueUsd)
        if (!revenuePrecision.isNullOrBlank()) bid.put("revenuePrecision", revenuePrecision)
        // Empty strings and blank strings are treated as absent. A revenue of 0.0 is still written
        // because only null is skipped.
        if (bid.length() > 0) json.put("bid", bid)
    }

    /**
     * Key for tracking auction events to ensure once-per-auction semantics.
     * 
     * @property auctionId The auction identifier
     * @property eventType The type of event being tracked
     */
    private data class AuctionEventKey(
        val auctionId: String,
        val eventType: String
    )

    /**
     * Sends telemetry events and persists them on failure for later retry.
     * 
     * Handles both successful delivery and failure scenarios, ensuring events
     * are persisted for retry on transient failures but discarded on
     * non-retryable client errors.
     * 
     * @param endpointUrl The URL to send the events to
     * @param payloads The telemetry data to send
     * @param pendingEvents Events to persist if sending fails
     */
    private suspend fun sendAndPersistOnFailure(
        endpointUrl: String,
        payloads: List<JSONObject>,
        pendingEvents: List<PendingTelemetryEvent>
    ) {
        val result = api.post(endpointUrl, payloads)

        if (result is CXResult.Failure) {
            // Non-retryable client errors are discarded so a payload the server rejects is not
            // replayed forever on every retry.
            if (isNonRetryableClientError(result.error.code)) {
                logger.w("Discarding ${pendingEvents.size} telemetry events after client error")
                return
            }

            logger.d("Persisting ${pendingEvents.size} failed telemetry events for retry")
            // Events are appended one at a time. A failure partway through leaves the earlier ones
            // stored.
            pendingEvents.forEach { pendingEventStore.append(it) }
        }
    }
}
