package io.cloudx.sdk.internal.tracker.winloss

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.LossReason
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.isNonRetryableClientError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class WinLossTracker(
    private val scope: CoroutineScope,
    private val winLossFieldResolver: WinLossFieldResolver,
    private val pendingEventStore: CXPendingEventStore<String>,
    private val winLossTrackerApi: WinLossTrackerApi
) {

    private val logger: CloudXLogger = CXLogger.forComponent("WinLossTracker")

    /**
     * Sends any pending win/loss events stored in the pending events store.
     * The store is cleared first; events that fail again are stored anew unless non-retryable.
     */
    fun sendPendingEvents() {
        scope.launch {
            // Clearing before resending means a payload that fails again is appended back by
            // trackWinLoss instead of being duplicated; if the process dies mid-loop, the payloads
            // already read are lost rather than sent twice.
            val pendingPayloads = pendingEventStore.readAllAndClear()
            if (pendingPayloads.isEmpty()) return@launch

            logger.d("Processing ${pendingPayloads.size} pending win/loss events")
            // Events go out one at a time in store order, and each failure is re-queued on its
            // own, so a single bad payload does not block the rest.
            pendingPayloads.forEach { payloadJson ->
                trackWinLoss(payloadJson)
            }
        }
    }

    /**
     * Builds and sends a win/loss event for the given bid.
     * On failure, the event is stored for later retry unless it is a non-retryable client error.
     */
    fun sendEvent(
        auctionId: String,
        bid: Bid,
        event: BidLifecycleEvent,
        lossReason: LossReason,
        error: CloudXError? = null
    ) {
        // Building and sending run off the caller's thread, so sendEvent returns before the event
        // is delivered or stored.
        scope.launch {
            val payload = winLossFieldResolver.buildWinLossPayload(
                auctionId = auctionId,
                bid = bid,
                lossReason = lossReason,
                event = event,
                error = error
            )
            // The payload is serialized once here, so a retry resends the exact same JSON string
            // rather than rebuilding it from state that may have changed.
            val payloadJson = JSONObject(payload).toString()
            trackWinLoss(payloadJson)
        }
    }

    /**
     * Sends a win/loss tracking event. On failure, stores it for later retry
     * unless it is a non-retryable client error.
     */
    private suspend fun trackWinLoss(payloadJson: String) {
        when (val result = winLossTrackerApi.send(payloadJson)) {
            is CXResult.Success -> return
            is CXResult.Failure -> {
                // Only client errors judged non-retryable are dropped; every other failure,
                // including server and network errors, stays queued and is retried on the next
                // sendPendingEvents call.
                if (isNonRetryableClientError(result.error.code)) {
                    logger.w("Discarding win/loss event due to client error: ${result.error.message}")
                } else {
                    pendingEventStore.append(payloadJson)
                }
            }
        }
    }

    companion object {
        /**
         * Creates a [WinLossTracker] with a [WinLossFieldResolver] for building win/loss event payloads
         * and a [WinLossTrackerApi] instance.
         *
         * @param context Application context.
         * @param appKey The application key.
         * @param endpointUrl The tracking endpoint URL.
         * @param payloadMap Static payload attributes.
         * @param trackingFieldResolver Resolves dynamic tracking fields.
         * @param pendingEventStore Store for events awaiting resend.
         */
        fun create(
            context: Context,
            appKey: String,
            endpointUrl: String,
            payloadMap: Map<String, String?>,
            trackingFieldResolver: TrackingFieldResolver,
            pendingEventStore: CXPendingEventStore<String>
        ): WinLossTracker {
            val fieldResolver = WinLossFieldResolver(
                payloadMap = payloadMap,
                trackingFieldResolver = trackingFieldResolver
            )

            // The tracker owns its own IO scope, so work launched here is not tied to any caller's
            // lifecycle.
            return WinLossTracker(
                scope = ThreadUtils.createIOScope("WinLossTracker"),
                winLossFieldResolver = fieldResolver,
                pendingEventStore = pendingEventStore,
                winLossTrackerApi = WinLossTrackerApi(
                    context = context,
                    appKey = appKey,
                    endpointUrl = endpointUrl
                )
            )
        }
    }
}
