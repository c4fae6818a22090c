package io.cloudx.sdk.internal.bid

/**
 * How a bidder token is reused, partitioned by [AdNetwork] (see [bidTokenScope]
 * for the per-network assignment):
 * - [SESSION] tokens are reusable across ad units.
 * - [FORMAT] tokens are reusable within one ad format.
 * - [PLACEMENT] tokens are scoped to one ad unit.
 */
internal enum class BidTokenScope {
    /**
     * Widest reuse: one token can serve any ad unit and format of the network.
     */
    SESSION,
    FORMAT,
    PLACEMENT,
    /**
     * The semicolon ends the enum entries so the properties below can follow.
     */
    ;

    /** True when the network's tokens are partitioned by ad format. */
    val isFormatScoped: Boolean get() = this == FORMAT

    /** True when the network's tokens are scoped to a single placement (ad unit). */
    val isPlacementScoped: Boolean get() = this == PLACEMENT
}
