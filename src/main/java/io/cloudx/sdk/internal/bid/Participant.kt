package io.cloudx.sdk.internal.bid

/**
 * Participant represents the identifiers of an auction participant.
 */
internal data class Participant(
    /** Identifies the auction round this participant is in. */
    val roundId: String?,
    /** Identifies the lineItem that participated in the auction. */
    val lineItemId: String?,
)
