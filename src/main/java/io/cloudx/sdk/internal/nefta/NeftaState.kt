package io.cloudx.sdk.internal.nefta

/**
 * Represents the state of a Nefta session.
 * - `nuid`: The user identifier.
 * - `sessionId`: The current session identifier.
 * - `lastActiveTimestamp`: The timestamp of the last activity.
 * - `sessionStartTime`: The timestamp when the session started.
 * - `adOpportunityId`: The identifier for the ad opportunity.
 */
internal data class NeftaState(
    val nuid: String,
    val sessionId: Int,
    val lastActiveTimestamp: Long,
    val sessionStartTime: Long,
    val adOpportunityId: Int,
) {
    companion object {
        /** An empty Nefta state, represented by zeroed-out values. */
        val EMPTY = NeftaState(
            nuid = "",
            sessionId = 0,
            lastActiveTimestamp = 0,
            sessionStartTime = 0,
            adOpportunityId = 0
        )
    }
}
