package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.util.escapeSemicolons
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves the legacy tracking fields of an auction into the semicolon-separated payload that
 * [EventTracker] encodes and sends.
 *
 * The payload lists [fieldNames] in order. A field is resolved from, in turn: the SDK params set
 * for the auction ([setSdkParam]), the auction id and bid id passed to [buildPayload], and the
 * [LegacyTrackerSnapshot] registered under the auction id. Unresolved fields are left empty, so
 * every payload has the same number of fields.
 */
internal class TrackingFieldResolver(
    private val fieldNames: List<String> = DEFAULT_FIELD_NAMES,
) {
    /**
     * Keyed by auction id; the inner maps are concurrent as well, so params of one auction can be
     * set without a lock.
     */
    private val sdkParams = ConcurrentHashMap<String, ConcurrentHashMap<String, String>>()
    private val snapshots = ConcurrentHashMap<String, LegacyTrackerSnapshot>()

    /** Sets SDK param [key] (e.g. `sdk.placement`) for [auctionId]; a later call replaces it. */
    fun setSdkParam(auctionId: String, key: String, value: String) {
        // getOrPut on a ConcurrentMap stores through putIfAbsent, so two first calls for one
        // auction share a single inner map.
        sdkParams.getOrPut(auctionId) { ConcurrentHashMap() }[key] = value
    }

    fun setLegacyTrackerSnapshot(auctionId: String, snapshot: LegacyTrackerSnapshot) {
        snapshots[auctionId] = snapshot
    }

    /** Drops the snapshot and the SDK params kept for [auctionId]. */
    fun clearLegacyTrackerSnapshot(auctionId: String) {
        // Both maps are dropped; otherwise the entries for this auction stay for as long as the
        // resolver does.
        snapshots.remove(auctionId)
        sdkParams.remove(auctionId)
    }

    /** The value of [fieldName] for [auctionId], or null when nothing provides it. */
    fun resolveField(auctionId: String, fieldName: String, bidId: String? = null): String? {
        // SDK params win over every built-in source, so a param named like a built-in field (e.g.
        // sdk.auctionId) overrides it.
        sdkParams[auctionId]?.get(fieldName)?.let { return it }
        val snapshot = snapshots[auctionId]
        return when (fieldName) {
            FIELD_AUCTION_ID -> auctionId
            // Null for auction-level events, which leaves this field empty in the payload.
            FIELD_BID_ID -> bidId
            FIELD_AD_UNIT_ID -> snapshot?.adUnitId
            FIELD_DEVICE_MODEL -> snapshot?.deviceModel
            FIELD_DEVICE_OS -> snapshot?.deviceOS
            FIELD_OS_VERSION -> snapshot?.osVersion
            FIELD_COUNTRY -> snapshot?.country
            FIELD_DEVICE_IFV -> snapshot?.deviceIFV
            FIELD_DEVICE_IFA -> snapshot?.deviceIFA
            else -> null
        }
    }

    /**
     * The payload for [auctionId] (and [bidId], for bid-level events). Values are escaped so a
     * semicolon inside one cannot add a field.
     */
    fun buildPayload(auctionId: String, bidId: String? = null): String =
        fieldNames.joinToString(";") { resolveField(auctionId, it, bidId)?.escapeSemicolons().orEmpty() }

    companion object {
        const val FIELD_AUCTION_ID = "sdk.auctionId"
        const val FIELD_BID_ID = "sdk.bidId"
        const val FIELD_AD_UNIT_ID = "sdk.adUnitId"
        const val FIELD_DEVICE_MODEL = "sdk.deviceModel"
        const val FIELD_DEVICE_OS = "sdk.deviceOS"
        const val FIELD_OS_VERSION = "sdk.osVersion"
        const val FIELD_COUNTRY = "sdk.country"
        const val FIELD_DEVICE_IFV = "sdk.deviceIFV"
        const val FIELD_DEVICE_IFA = "sdk.deviceIFA"
        /**
         * Placement and custom data have no built-in source; they resolve only through
         * setSdkParam.
         */
        const val FIELD_PLACEMENT = "sdk.placement"
        const val FIELD_CUSTOM_DATA = "sdk.customData"

        /**
         * The list order is the payload's field order. Example: with only the auction id resolved,
         * the payload is that id followed by ten semicolons.
         */
        val DEFAULT_FIELD_NAMES = listOf(
            FIELD_AUCTION_ID,
            FIELD_BID_ID,
            FIELD_AD_UNIT_ID,
            FIELD_DEVICE_MODEL,
            FIELD_DEVICE_OS,
            FIELD_OS_VERSION,
            FIELD_COUNTRY,
            FIELD_DEVICE_IFV,
            FIELD_DEVICE_IFA,
            FIELD_PLACEMENT,
            FIELD_CUSTOM_DATA,
        )
    }
}
