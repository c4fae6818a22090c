package io.cloudx.sdk.internal.httpclient

/**
 * Reason a DNS resolution failed. [wireValue] is the snake_case string form of each reason.
 */
internal enum class FailureReason(val wireValue: String) {
    /** The host has no usable network. */
    NO_ACTIVE_NETWORK("no_active_network"),
    /** The resolver could not be used. */
    RESOLVER_UNAVAILABLE("resolver_unavailable"),
    /** The resolution was interrupted. */
    INTERRUPTED("interrupted"),
    /**
     * Used when a failure fits none of the other reasons; its wireValue is "unknown".
     */
    UNKNOWN("unknown")
}
