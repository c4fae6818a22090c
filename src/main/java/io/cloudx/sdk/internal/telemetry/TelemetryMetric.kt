/*
 * Defines a closed set of telemetry events, each made of a fixed event name passed to the base
 * constructor, a timestamp taken when the object is built, and a toJson that builds only that
 * event's payload. Callers must read name, timestamp and toJson together to report a whole event,
 * because toJson holds neither the name nor the time. Optional data (null values, empty payload
 * strings) is left out of the JSON instead of being written as null or "". Nested errors, auction
 * contexts and HTTP records go in through their own toJson. The four adapter metadata fields go in
 * through the shared putAdapterMetadata helper.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Because the class is sealed, a `when` over TelemetryMetric can be exhaustive, so adding a
 * subtype makes every such `when` in the caller fail to compile until it is handled. The name
 * given here is the only place each event's wire name is fixed; RendererError alone takes it from
 * a constructor argument.
 */
sealed class TelemetryMetric(val name: String) {

    /**
     * Wall-clock epoch milliseconds, read once when the instance is built. This marks when the
     * metric object was made, not when the measured work began. It sits in the class body, not in
     * a primary constructor, so data-class equals, hashCode and toString ignore it. copy() runs
     * this initializer again and gets a new time. For the data objects below it is read only once,
     * on first use of the singleton.
     */
    val timestamp: Long = System.currentTimeMillis()

    /**
     * Returns only the payload, with no name or timestamp. Keys that are always present differ by
     * subtype, so a reader must not expect "duration" or "error" on every event.
     */
    abstract fun toJson(): JSONObject

    // --- SDK Lifecycle ---

    data class SdkInit(val duration: Long, val error: TelemetryError? = null) : TelemetryMetric("method_init") {
        /**
         * The "error" key is written only when error is non-null, so a successful init yields just
         * {"duration": d}.
         */
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("duration", duration)
                error?.let { put("error", it.toJson()) }
            }
        }
    }

    data class SdkInitRequest(val http: TelemetryHttp) : TelemetryMetric("network_call_sdk_init_req") {
        override fun toJson(): JSONObject {
            // The payload is exactly the HTTP record's JSON, with no extra keys, so its layout
            // depends only on TelemetryHttp.toJson.
            return http.toJson()
        }
    }

    // --- Adapter Operations ---

    data class AdapterDiscoveryFailure(val className: String, val error: TelemetryError) : TelemetryMetric("adapter_discovery_failure") {
        /**
         * Both keys are always written, because className and error are required here.
         */
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("className", className)
                put("error", error.toJson())
            }
        }
    }

    /**
     * Unlike AdapterInit, error is required here, while the four metadata values stay optional.
     */
    data class AdapterCompatibilityFailure(
        val network: String,
        val error: TelemetryError,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null
    ) : TelemetryMetric("adapter_compatibility_failure") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("network", network)
                put("error", error.toJson())
                // AdapterCompatibilityFailure, AdapterInit, AdapterInitSoftTimeout and
                // BidTokenCollection all call this same helper, so they share one metadata layout.
                // MediatorInit writes its metadata inline with its own keys instead.
                putAdapterMetadata(
                    adapterVersion = adapterVersion,
                    networkSdkVersion = networkSdkVersion,
                    minimumSdkVersion = minimumSdkVersion,
                    adapterApiVersion = adapterApiVersion,
                )
            }
        }
    }

    /**
     * error is null on success, and the payload then holds only adNetwork, duration and whatever
     * metadata the helper writes.
     */
    data class AdapterInit(
        val adNetwork: String,
        val duration: Long,
        val error: TelemetryError? = null,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null
    ) : TelemetryMetric("network_call_adapter_init") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("adNetwork", adNetwork)
                put("duration", duration)
                error?.let { put("error", it.toJson()) }
                putAdapterMetadata(
                    adapterVersion = adapterVersion,
                    networkSdkVersion = networkSdkVersion,
                    minimumSdkVersion = minimumSdkVersion,
                    adapterApiVersion = adapterApiVersion,
                )
            }
        }
    }

    /**
     * This type has no error field, so the payload never holds an "error" key.
     */
    data class AdapterInitSoftTimeout(
        val adNetwork: String,
        val duration: Long,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null
    ) : TelemetryMetric("network_call_adapter_init_soft_timeout") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("adNetwork", adNetwork)
                put("duration", duration)
                putAdapterMetadata(
                    adapterVersion = adapterVersion,
                    networkSdkVersion = networkSdkVersion,
                    minimumSdkVersion = minimumSdkVersion,
                    adapterApiVersion = adapterApiVersion,
                )
            }
        }
    }

    /**
     * The count is written even when it is 0.
     */
    data class AdapterInitAll(val duration: Long, val adapterCount: Int) : TelemetryMetric("adapter_init_all") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("duration", duration)
                put("adapterCount", adapterCount)
            }
        }
    }

    /**
     * timedOut is always written, false included, so a reader can tell a wait that finished from
     * one that timed out without a missing-key check.
     */
    data class AdapterLoadWaitedOnInit(val adNetwork: String, val duration: Long, val timedOut: Boolean) : TelemetryMetric("adapter_load_waited_on_init") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("adNetwork", adNetwork)
                put("duration", duration)
                put("timedOut", timedOut)
            }
        }
    }

    /**
     * Property names and JSON keys differ: auctionPayload becomes "auctionTelemetryPayload" and
     * bidPayload becomes "bidTelemetryPayload". The payloads default to "", and an empty string is
     * dropped, so passing "" is the same as leaving it out.
     */
    data class AdapterLoad(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val duration: Long,
        val error: TelemetryError? = null
    ) : TelemetryMetric("network_call_adapter_load") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("auction", auction.toJson())
                // For example, auctionPayload = "" and bidPayload = "x" yields keys auction,
                // bidTelemetryPayload and duration, plus error if one is set.
                if (auctionPayload.isNotEmpty()) {
                    put("auctionTelemetryPayload", auctionPayload)
                }
                if (bidPayload.isNotEmpty()) {
                    put("bidTelemetryPayload", bidPayload)
                }
                put("duration", duration)
                error?.let { put("error", it.toJson()) }
            }
        }
    }

    /**
     * This uses the same auction and payload layout as AdapterLoad, but has no duration and always
     * has an error.
     */
    data class AdapterError(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val error: TelemetryError
    ) : TelemetryMetric("network_call_adapter_error") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("auction", auction.toJson())
                if (auctionPayload.isNotEmpty()) {
                    put("auctionTelemetryPayload", auctionPayload)
                }
                if (bidPayload.isNotEmpty()) {
                    put("bidTelemetryPayload", bidPayload)
                }
                put("error", error.toJson())
            }
        }
    }

    /**
     * reason is always written, even when it is an empty string, unlike the two payload strings.
     */
    data class AdapterDestroyed(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val reason: String
    ) : TelemetryMetric("adapter_destroyed") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("auction", auction.toJson())
                if (auctionPayload.isNotEmpty()) {
                    put("auctionTelemetryPayload", auctionPayload)
                }
                if (bidPayload.isNotEmpty()) {
                    put("bidTelemetryPayload", bidPayload)
                }
                put("reason", reason)
            }
        }
    }

    /**
     * The payload is only the auction context and any non-empty payload strings.
     */
    data class AdapterImpressionBeforeLoad(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val bidPayload: String = ""
    ) : TelemetryMetric("adapter_impression_before_load") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("auction", auction.toJson())
                if (auctionPayload.isNotEmpty()) {
                    put("auctionTelemetryPayload", auctionPayload)
                }
                if (bidPayload.isNotEmpty()) {
                    put("bidTelemetryPayload", bidPayload)
                }
            }
        }
    }

    // --- Mediator Operations ---

    data class MediatorInit(
        val mediatorName: String,
        val duration: Long,
        val error: TelemetryError? = null,
        val mediatorVersion: String? = null,
        val mediatorSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val mediatorApiVersion: Int? = null
    ) : TelemetryMetric("network_call_mediator_init") {
        /**
         * The four version fields are each written only when non-null, with no shared helper, so
         * each can appear without the others.
         */
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("mediatorName", mediatorName)
                put("duration", duration)
                error?.let { put("error", it.toJson()) }
                mediatorVersion?.let { put("mediatorVersion", it) }
                mediatorSdkVersion?.let { put("mediatorSdkVersion", it) }
                minimumSdkVersion?.let { put("minimumSdkVersion", it) }
                mediatorApiVersion?.let { put("mediatorApiVersion", it) }
            }
        }
    }

    /**
     * This has the same shape as AdapterInitAll but uses the key mediatorCount.
     */
    data class MediatorInitAll(val duration: Long, val mediatorCount: Int) : TelemetryMetric("mediator_init_all") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("duration", duration)
                put("mediatorCount", mediatorCount)
            }
        }
    }

    // --- Auction Operations ---

    data class BidRequest(val http: TelemetryHttp, val auction: TelemetryAuctionContext?) : TelemetryMetric("network_call_bid_req") {
        /**
         * This starts from the HTTP record's JSON and adds "auction" to that same object. put
         * replaces any "auction" key the HTTP JSON already holds. When auction is null, the result
         * is identical to the plain HTTP JSON.
         */
        override fun toJson(): JSONObject {
            return http.toJson().apply {
                // Propagate auction context if available
                auction?.let { put("auction", it.toJson()) }
            }
        }
    }

    /**
     * This carries no auction context, unlike BidRequest.
     */
    data class ArbiterRequest(val http: TelemetryHttp) : TelemetryMetric("network_call_arbiter_req") {
        override fun toJson(): JSONObject {
            return http.toJson()
        }
    }

    /**
     * This is a singleton with an empty payload. Its timestamp is set once, when the object is
     * first used, so each later report of it carries that same first time unless the sender
     * records its own time.
     */
    data object SetUserKeyValues : TelemetryMetric("method_set_user_key_values") {
        override fun toJson(): JSONObject {
            return JSONObject()
        }
    }

    data object SetAppKeyValues : TelemetryMetric("method_set_app_key_values") {
        override fun toJson(): JSONObject {
            return JSONObject()
        }
    }

    data object SetDoNotSell : TelemetryMetric("method_set_do_not_sell") {
        override fun toJson(): JSONObject {
            return JSONObject()
        }
    }

    data object SetHasUserConsent : TelemetryMetric("method_set_has_user_consent") {
        override fun toJson(): JSONObject {
            return JSONObject()
        }
    }

    data object SetHashedUserId : TelemetryMetric("method_set_hashed_user_id") {
        override fun toJson(): JSONObject {
            return JSONObject()
        }
    }

    /**
     * Only the duration is written, with no auction or error data.
     */
    data class TimeToFirstAd(val duration: Long) : TelemetryMetric("network_call_time_to_first_ad") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("duration", duration)
            }
        }
    }

    // --- Bidding Flow ---

    data class LoadToBid(val duration: Long) : TelemetryMetric("ad_load_to_bid_latency") {
        /**
         * This is a bare latency event holding one duration value.
         */
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("duration", duration)
            }
        }
    }

    /**
     * This has the same one-key shape as LoadToBid.
     */
    data class BidToAuction(val duration: Long) : TelemetryMetric("bid_to_auction_latency") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("duration", duration)
            }
        }
    }

    /**
     * This has the same layout as AdapterInit, with "error" only when non-null and metadata
     * through the shared helper.
     */
    data class BidTokenCollection(
        val adNetwork: String,
        val duration: Long,
        val error: TelemetryError? = null,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null
    ) : TelemetryMetric("network_call_bid_token") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("adNetwork", adNetwork)
                put("duration", duration)
                error?.let { put("error", it.toJson()) }
                putAdapterMetadata(
                    adapterVersion = adapterVersion,
                    networkSdkVersion = networkSdkVersion,
                    minimumSdkVersion = minimumSdkVersion,
                    adapterApiVersion = adapterApiVersion,
                )
            }
        }
    }

    /**
     * This has the same shape as AdapterInitAll.
     */
    data class BidTokenCollectionAll(val duration: Long, val adapterCount: Int) : TelemetryMetric("bid_token_collection_all") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("duration", duration)
                put("adapterCount", adapterCount)
            }
        }
    }

    // --- Predictive Preload ---

    data object PreloadStarted : TelemetryMetric("preload_started") {
        /**
         * This singleton has an empty payload, so its timestamp is fixed at first use, as with
         * SetUserKeyValues.
         */
        override fun toJson(): JSONObject = JSONObject()
    }

    data object PreloadCommitted : TelemetryMetric("preload_committed") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object PreloadExpiredUnused : TelemetryMetric("preload_expired_unused") {
        override fun toJson(): JSONObject = JSONObject()
    }

    /**
     * reason is always written, even when empty.
     */
    data class PreloadSkipped(val reason: String) : TelemetryMetric("preload_skipped") {
        override fun toJson(): JSONObject = JSONObject().apply { put("reason", reason) }
    }

    /**
     * JSONObject.put with a double throws JSONException for NaN or infinite values, so a
     * commitRate worked out as 0/0 makes toJson throw.
     */
    data class PreloadDisabled(val commitRate: Double) : TelemetryMetric("preload_disabled") {
        override fun toJson(): JSONObject = JSONObject().apply { put("commitRate", commitRate) }
    }

    /**
     * The event name alone carries the meaning, since the payload is always an empty JSONObject.
     */
    data object LoadRejectedInflight : TelemetryMetric("load_rejected_inflight") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object LoadRejectedConcurrency : TelemetryMetric("load_rejected_concurrency") {
        override fun toJson(): JSONObject = JSONObject()
    }

    /**
     * This is a singleton, so its timestamp is the time of first use.
     */
    data object LoadServedCached : TelemetryMetric("load_served_cached") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object LoadQueuedWhileShowing : TelemetryMetric("load_queued_while_showing") {
        override fun toJson(): JSONObject = JSONObject()
    }

    data object LoadRejectedAutoRefresh : TelemetryMetric("load_rejected_autorefresh") {
        override fun toJson(): JSONObject = JSONObject()
    }

    // --- Token Caching ---

    data class TokenStoreHit(val adNetwork: String) : TelemetryMetric("token_store_hit") {
        /**
         * The same one-key shape is used by TokenStoreStale and TokenStoreMiss, so only the event
         * name tells the three apart.
         */
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("adNetwork", adNetwork)
            }
        }
    }

    data class TokenStoreStale(val adNetwork: String) : TelemetryMetric("token_store_stale") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("adNetwork", adNetwork)
            }
        }
    }

    data class TokenStoreMiss(val adNetwork: String) : TelemetryMetric("token_store_miss") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("adNetwork", adNetwork)
            }
        }
    }

    /**
     * Unlike AdapterLoad, auction is optional here and there is no bid payload. duration is the
     * only key that is always present.
     */
    data class MethodLoad(val duration: Long, val auction: TelemetryAuctionContext? = null, val auctionPayload: String = "", val error: TelemetryError? = null) : TelemetryMetric("method_load") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("duration", duration)
                auction?.let { put("auction", it.toJson()) }
                if (auctionPayload.isNotEmpty()) {
                    put("auctionTelemetryPayload", auctionPayload)
                }
                error?.let { put("error", it.toJson()) }
            }
        }
    }

    /**
     * This has the same layout as MethodLoad, so only the event name tells load from show.
     */
    data class MethodShow(val duration: Long, val auction: TelemetryAuctionContext? = null, val auctionPayload: String = "", val error: TelemetryError? = null) : TelemetryMetric("method_show") {
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("duration", duration)
                auction?.let { put("auction", it.toJson()) }
                if (auctionPayload.isNotEmpty()) {
                    put("auctionTelemetryPayload", auctionPayload)
                }
                error?.let { put("error", it.toJson()) }
            }
        }
    }

    data class GlobalAdRevenueListenerError(val className: String, val error: TelemetryError) : TelemetryMetric("ad_revenue_listener_error") {
        /**
         * Both keys are always written.
         */
        override fun toJson(): JSONObject {
            return JSONObject().apply {
                put("className", className)
                put("error", error.toJson())
            }
        }
    }

    // --- Fill Counters ---

    data class FillDeposited(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val inFlight: Boolean = false,
    ) : TelemetryMetric("fill_deposited") {
        /**
         * inFlight is always written, so false appears explicitly when the default is used.
         */
        override fun toJson(): JSONObject = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("inFlight", inFlight)
        }
    }

    data class FillAdopted(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val bidPayload: String = "",
    ) : TelemetryMetric("fill_adopted") {
        /**
         * The payload is only auction plus any non-empty payload strings, with no flag or reason.
         */
        override fun toJson(): JSONObject = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
        }
    }

    data class FillExpiredUncommitted(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val reason: String,
    ) : TelemetryMetric("fill_expired_uncommitted") {
        /**
         * reason is required and always written, while empty payload strings are dropped.
         */
        override fun toJson(): JSONObject = JSONObject().apply {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("reason", reason)
        }
    }

    /**
     * This is a plain duration event, like the Create* events below.
     */
    data class MethodArbiter(val duration: Long) : TelemetryMetric("method_arbiter") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class BannerRefresh(val duration: Long) : TelemetryMetric("method_banner_refresh") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class CreateInterstitial(val duration: Long) : TelemetryMetric("method_create_interstitial") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class CreateRewarded(val duration: Long) : TelemetryMetric("method_create_rewarded") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class CreateBanner(val duration: Long) : TelemetryMetric("method_create_banner") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class CreateMrec(val duration: Long) : TelemetryMetric("method_create_mrec") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class CreateNative(val duration: Long) : TelemetryMetric("method_create_native") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class CreateAppOpen(val duration: Long) : TelemetryMetric("method_create_app_open") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
        }
    }

    /**
     * The event name comes from metricName, so one class can send many differently named events.
     * metricName is not copied into the payload, and it also drives equality as a data-class
     * property.
     */
    data class RendererError(
        val rendererContext: RendererTelemetryContext,
        val metricName: String,
        val reason: String? = null,
        val errorDomain: String? = null,
        val errorCode: Int? = null,
        val value: Long? = null,
    ) : TelemetryMetric(metricName) {
        override fun toJson(): JSONObject = JSONObject().apply {
            // The renderer context goes in through toRendererJson rather than toJson, and it is
            // always present.
            put("renderer", rendererContext.toRendererJson())
            reason?.let { put("reason", it) }
            // value is written under the key "duration", not "value".
            value?.let { put("duration", it) }
            // An error object is built only when at least one of errorDomain or errorCode is set.
            // For example, errorDomain = null and errorCode = 3 gives "error": {"code": 3}, and
            // both null gives no error key. This is a plain object here, not
            // TelemetryError.toJson.
            if (errorDomain != null || errorCode != null) {
                put("error", JSONObject().apply {
                    errorDomain?.let { put("domain", it) }
                    errorCode?.let { put("code", it) }
                })
            }
        }
    }

}
